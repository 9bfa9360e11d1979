/*
 * Immutable period descriptor that builds string keys for pairing a period with its comparison
 * period in year-over-year or period-over-period calculations. A caller registers each period
 * under getCurrKey and looks up its counterpart with getLinkKey, passing the same comparison type
 * and index to both.
 */
package kd.macc.faf.fas.dto;

import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;

public class FAFPeriodDTO {

    private final Long id;
    private final Integer level;
    private final int periodyear;
    private final int periodnumber;

    public FAFPeriodDTO(Integer level, Long id, int periodyear, int periodnumber) {
        this.level = level;
        this.id = id;
        this.periodyear = periodyear;
        this.periodnumber = periodnumber;
    }



    public Long getId() {
        return id;
    }

    /**
     * 获取同环比期间索引值
     */
    public String getLinkKey(FAFComparisonMetaEnum type, int index) {
        // For YOY the key points to the same period number one year earlier: level 2, year Y,
        // period 3 gives "2-(Y-1)-3", while getCurrKey gives "2-Y-3". For QOQ it uses index+1, so
        // the link key at index 4 is "2-5", which is the current key of the period at index 5. Any
        // other type links to its own key.
        if (FAFComparisonMetaEnum.YOY.eq(type)) {
            return level + "-" + (periodyear - 1) + "-" + periodnumber;
        } else if (FAFComparisonMetaEnum.QOQ.eq(type)) {
            return level + "-" + (index + 1);
        } else {
            return level + "-" + index;
        }
    }

    /**
     * 获取同环比期间索引值
     */
    public String getCurrKey(FAFComparisonMetaEnum type, int index) {
        // Key under which this period is registered. For QOQ and NONE it depends only on level and
        // the caller's index, so the order of indexes chosen by the caller decides the QOQ
        // pairing; for YOY it uses level, year and period number.
        if (FAFComparisonMetaEnum.YOY.eq(type)) {
            return level + "-" + periodyear + "-" + periodnumber;
        } else if (FAFComparisonMetaEnum.QOQ.eq(type)) {
            return level + "-" + index;
        } else {
            return level + "-" + index;
        }
    }

    @Override
    public String toString() {
        return "FASPeriodDTO{" +
                "id=" + id +
                ", level=" + level +
                ", periodyear=" + periodyear +
                ", periodnumber=" + periodnumber +
                '}';
    }
}
