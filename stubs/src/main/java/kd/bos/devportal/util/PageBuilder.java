// Stand-in for the Kingdee Cosmic platform: checks of a new page's number and name.
package kd.bos.devportal.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;

public class PageBuilder {

    private static final Pattern NUMBER = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    /** The problems found, empty when none: number missing or malformed, name missing, number already used (unless editing). */
    public static StringBuilder validateNameAndNumber(String number, LocaleString name, boolean editing) {
        StringBuilder errors = new StringBuilder();
        if (number == null || number.isBlank()) {
            errors.append("The number is empty. ");
        } else if (!NUMBER.matcher(number).matches()) {
            errors.append("The number ").append(number).append(" may only hold letters, digits and '_' and must start with a letter. ");
        } else if (!editing && MetadataDao.checkNumber(number)) {
            errors.append("The number ").append(number).append(" is already used. ");
        }
        if (name == null || name.getLocaleValue() == null || name.getLocaleValue().isBlank()) {
            errors.append("The name is empty. ");
        }
        return errors;
    }
}
