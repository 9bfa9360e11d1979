/*
 * Kinds of work tasks, each with an int value 0 to 15, resolved by getEnum from an Integer and by
 * parseEnum from any object whose text is a number. Because getEnum is a hand-written switch
 * rather than a loop over values(), a new constant can only be looked up once it gets its own case
 * there.
 */
package kd.macc.faf.enums;

public enum FAFWorkTaskTypeEnum {
    /**
     * 创建临时表任务
     */
    Create_Table_Task(0),
    /**
     * 临时表删除
     */
    Drop_Table_Task(1),
    /**
     * 临时表数据查询(非组规则)
     */
    Query_DB_Data_Task(2),
    /**
     * 修改任务数据状态或者回滚结果数据
     */
    Change_Status_OR_RollBack(3),
    /**
     * 查询数据分组规则任务
     */
    Query_DB_Data_Sync_Group_Task(4),
    /**
     * 标记执行数据禁用状态
     */
    Mark_Delete_Status_Task(5),
    /**
     * 执行数据修改回删除删除状态或者删除结果数据
     */
    Rollback_Delete_Status_Or_Delete_Data_Task(6),
    /**
     * 汇总模型
     */
    SUMMARY_MODEL_TASK(7),
    /**
     * 计算模型度量值
     */
    CALCULATE_MODEL_MEASURE_TASK(8),
    /**
     * 计算模型分组行任务
     */
    SUMMARY_CALCULATE_MODEL_Group_Task(9),
    /**
     * 多线程汇总计算模型任务级
     */
    SUMMARY_CALCULATE_MODEL_Task(10),
    /**
     * 多线程计算模型分配查询数据任务级
     */
    QUERY_SUMMARY_CALCULATE_MODEL_Group_Task(11),

    /**
     * 不分组模型求值计算任务
     */
    CALCULATE_MODEL_LAZY_TASK(12),

    /**
     * 多线程汇总计算模型任务级
     */
    COMPLEMENT_MODEL_TASK(13),

    /**
     * 不分组模型求值计算任务
     */
    COMPLEMENT_CALCULATE_MODEL_LAZY_TASK(14),

    /**
     * 年初值任务
     */
    COMPLEMENT_CALCULATE_MODEL_TASK(15);


    /**
     * The number that getEnum and parseEnum match against; it is set per constant and is not the
     * ordinal, though the two are equal for the constants listed.
     */
    private int value;


    FAFWorkTaskTypeEnum(int value) {
        this.value = value;
    }

    public  int getValue() {
        return value;
    }

    /**
     * Null, or any value outside 0 to 15, gives null.
     */
    public static FAFWorkTaskTypeEnum getEnum(Integer code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 0:
                return Create_Table_Task;
            case 1:
                return Drop_Table_Task;
            case 2:
                return Query_DB_Data_Task;
            case 3:
                return Change_Status_OR_RollBack;
            case 4:
                return Query_DB_Data_Sync_Group_Task;
            case 5:
                return Mark_Delete_Status_Task;
            case 6:
                return Rollback_Delete_Status_Or_Delete_Data_Task;
            case 7:
                return SUMMARY_MODEL_TASK;
            case 8:
                return CALCULATE_MODEL_MEASURE_TASK;
            case 9:
                return SUMMARY_CALCULATE_MODEL_Group_Task;
            case 10:
                return SUMMARY_CALCULATE_MODEL_Task;
            case 11:
                return QUERY_SUMMARY_CALCULATE_MODEL_Group_Task;
            case 12:
                return CALCULATE_MODEL_LAZY_TASK;
            case 13:
                return COMPLEMENT_MODEL_TASK;
            case 14:
                return COMPLEMENT_CALCULATE_MODEL_LAZY_TASK;
            case 15:
                return COMPLEMENT_CALCULATE_MODEL_TASK;
            default:
                return null;
        }
    }

    /**
     * Takes the object's toString, trims it and parses it as an Integer, and turns every failure
     * into null. So " 7 " and the Integer 7 both give SUMMARY_MODEL_TASK, while "abc", "7.0" and
     * null all give null without throwing.
     */
    public static FAFWorkTaskTypeEnum parseEnum(Object code) {

        if (code == null) {
            return null;
        }
        try {
            return getEnum(Integer.valueOf(code.toString().trim()));
        } catch (Exception ex) {
            return null;
        }
    }
}
