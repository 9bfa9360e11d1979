/*
 * Immutable, serializable snapshot of one period: its primary key plus year, quarter and number.
 * The group reduce function uses these to build a row for a period missing from a year's group,
 * writing the key into the period column.
 */
package kd.macc.faf.summary;

import java.io.Serializable;

public class FAFBdPeriodInfo implements Serializable {

	private static final long serialVersionUID = 1678729539329437327L;

	private final Long pkValue;

	private final Integer periodyear;

	private final Integer periodquarter;

	private final Integer periodnumber;

	public FAFBdPeriodInfo(Long id, Integer periodyear, Integer periodquarter, Integer periodnumber) {
		this.pkValue = id;
		this.periodyear = periodyear;
		this.periodquarter = periodquarter;
		this.periodnumber = periodnumber;
	}

	public Long getPkValue() {
		return pkValue;
	}

	public Integer getPeriodyear() {
		return periodyear;
	}

	public Integer getPeriodquarter() {
		return periodquarter;
	}

	public Integer getPeriodnumber() {
		return periodnumber;
	}

}
