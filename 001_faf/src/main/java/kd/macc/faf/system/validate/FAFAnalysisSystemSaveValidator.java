/*
 * Checks the number of each analysis system being saved against a pattern: a letter followed by
 * letters, digits or underscores, at most 17 characters when the operation's bytemplate variable
 * is "true" and at most 19 otherwise.
 */
package kd.macc.faf.system.validate;

import java.util.regex.Pattern;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FAFAnalysisSystemSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			validateEntry(dataEntity);
		}
	}

	private void validateEntry(ExtendedDataEntity dataEntity) {
		String number = (String) dataEntity.getValue("number");
		// The variable defaults to "false", so only an explicit "true" selects the shorter limit;
		// an 18-character code passes normally but fails under a template.
		String bytempalte = getOption().getVariableValue("bytemplate", "false");
		if ("true".equals(bytempalte)) {
			if (!Pattern.matches("^[A-Za-z][A-Za-z0-9_]{0,16}$", number)) {
				// 按模板新增体系,编码必须由字母、下划线或数字组成，但第一个字符必须为字母，且总长度在17个字符以内
				this.addErrorMessage(dataEntity,
						"按模板新增体系,编码必须由字母、下划线或数字组成，但第一个字符必须为字母，且总长度在17个字符以内");
			}
		} else {
			if (!Pattern.matches("^[A-Za-z][A-Za-z0-9_]{0,18}$", number)) {
				this.addErrorMessage(dataEntity, "编码必须由字母、下划线或数字组成，但第一个字符必须为字母，且总长度在19个字符以内");
			}
		}
	}
}
