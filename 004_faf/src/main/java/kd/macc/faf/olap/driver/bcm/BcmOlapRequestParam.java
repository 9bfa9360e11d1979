/*
 * Adds the two BCM-only inputs: the cube identifier that getOlapConnectionInformation requires and
 * the org view id sent to loadDimensionMembers.
 */
package kd.macc.faf.olap.driver.bcm;

import kd.macc.faf.olap.driver.OlapRequestParam;

public class BcmOlapRequestParam extends  OlapRequestParam{
	/**
	 * bcm的cube标识
	 * bcm需要用到
	 */
	String cubeCatelog;
	/**
	 * bcm的组织维度查看视图id
	 * bcm获取维度使用
	 */
	Long orgViewId;
	
	public String getCubeCatelog() {
		return cubeCatelog;
	}
	public void setCubeCatelog(String cubeCatelog) {
		this.cubeCatelog = cubeCatelog;
	}
	public Long getOrgViewId() {
		return orgViewId;
	}
	public void setOrgViewId(Long orgViewId) {
		this.orgViewId = orgViewId;
	}
	
	
}
