/*
 * Serializable description of a link field pointing at an entity, with the import key of the
 * handler that supplies it and, once resolved, a primary key and number. It can also carry nested
 * entry configurations and rows of links.
 */
package kd.macc.faf.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 动态名称成型 单据体 为了处理需要校验名称 的
 */
public class DynamicLink implements Serializable {
	private static final long serialVersionUID = 2137847539603931445L;
	/**
	 * 实体名称 pa_dimension
	 */
	private String entityname;
	/**
	 * 连接字段名称
	 */
	private final String linkfield;
	/**
	 * 导入关联KEY measure: dimension:
	 */
	private String byImportKey;
	/**
	 * 主键数据
	 */
	private Object pkvalue;
	/**
	 * 这个数据比较特殊，获取编码数据
	 */
	private String number;
	//动态数据
	private final List<DynamicLink> entryconfigs;
	/**
	 * Each element is one row of links. Both lists are final, start empty and are returned
	 * directly by their getters, so callers fill them in place.
	 */
	private final List<DynamicLink[]> entrydata;

	/**
	 * Empty link field and entity name, with a null import key.
	 */
	public DynamicLink() {
		this("","");
	}

	public DynamicLink(String linkfield, String entityname) {
		this(linkfield,entityname,null);
	}

	public DynamicLink(String linkfield, String entityname, String byImportKey) {
		this.linkfield = linkfield;
		this.entityname = entityname;
		this.byImportKey = byImportKey;
		this.entryconfigs = new ArrayList<>();
		this.entrydata = new ArrayList<>();
	}

	/**
	 * Entity name and import key come from the handler, so byImportKey equals exImport.getKey().
	 */
	public DynamicLink(String linkfield, DynamicExImport exImport) {
		this(linkfield,exImport.getEntityName(),exImport.getKey());
	}

	public String getEntityname() {
		return entityname;
	}

	public String getLinkfield() {
		return linkfield;
	}

	public String getByImportKey() {
		return byImportKey;
	}

	public Object getPkvalue() {
		return pkvalue;
	}

	public void setEntityname(String entityname) {
		this.entityname = entityname;
	}

	public void setByImportKey(String byImportKey) {
		this.byImportKey = byImportKey;
	}

	public void setPkvalue(Object pkvalue) {
		this.pkvalue = pkvalue;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public List<DynamicLink> getEntryconfigs() {
		return entryconfigs;
	}

	public List<DynamicLink[]> getEntrydata() {
		return entrydata;
	}
}
