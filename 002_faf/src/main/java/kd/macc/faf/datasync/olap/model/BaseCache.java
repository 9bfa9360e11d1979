/*
 * Abstract base for cache models, holding an id, number, name and sequence behind final accessors
 * and inheriting JSON conversion from ICache. clone starts from Object.clone's shallow copy and
 * then sets the four base fields again. Any fields a subclass adds are therefore shared by
 * reference between the original and the copy.
 */
package kd.macc.faf.datasync.olap.model;

import java.io.Serializable;

public abstract class BaseCache implements ICache, Cloneable, Serializable{

	private static final long serialVersionUID = 602035461548813822L;
	
	/**
	 * ID	Long
	 */
	private Long id = null;
	public final void setId(Long id) {
		this.id = id;
	}
	public final Long getId() {
		return id;
	}
	
	/**
	 * 编码	String
	 */
	private String number = null;
	public final void setNumber(String number) {
		this.number = number;
	}
	public final String getNumber() {
		return number;
	}
	
	/**
	 * 名称	String
	 */
	private String name = null;
	public final void setName(String name) {
		this.name = name;
	}
	public final String getName() {
		return name;
	}
	
	/**
	 * 序号	int
	 */
	private int seq = 0;
	public final void setSeq(int seq) {
		this.seq = seq;
	}
	public final int getSeq() {
		return seq;
	}
	
	/**
	 * 克隆基本属性
	 */
	@Override
	public Object clone() {
		BaseCache clone = null;	
		try {
	    	clone = ((BaseCache)super.clone());
	    	clone.setId(getId());
			clone.setNumber(getNumber());
			clone.setName(getName());
			clone.setSeq(getSeq());
			
	    	return clone;
		} catch (CloneNotSupportedException ex) {
		    // Cannot happen while the class implements Cloneable, so it is rethrown unchecked as
		    // an InternalError.
		    throw new InternalError( ex );
		}
	}
	
}
