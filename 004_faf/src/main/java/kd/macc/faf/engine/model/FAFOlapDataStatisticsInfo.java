/*
 * Counts query rows for each pair of primary and secondary dimension member, so that member groups
 * can be ordered by size and split at a threshold. Callers pass each row to updateDimMemberCnt and
 * raise the totals separately with updateTotalCnt or updateSkipCnt. refreshStatistics must then
 * run before getTotalDimComboCnt shows the counted combinations. merge adds another instance's
 * counts into this one and refreshes. getSortedDimMemberStatistics reads the nested counts and
 * splits them into a group to process directly and a group to split.
 */
package kd.macc.faf.engine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.macc.faf.model.impl.IDataMapEntry;

public class FAFOlapDataStatisticsInfo implements Serializable {

    private static final long serialVersionUID = 6853016437933117646L;

    //统计要素
    //共组统计准备的个数：总记录数，组合数(按维度)，过滤掉的数量
    protected static final int TotalRecCnt=0, TotalDimComboCnt=1, SkipDimComboCnt=2;
    //维度统计第一维度，第二维度
    protected static final int PrimaryDim=0, SecondaryDim=1;

    //组顺序，先需要处理的组
    public static final int ProcessMemGroup = 0;
    //组顺序，需要拆分的组
    public static final int NeedSplitMemGroup = 1;

    //统计序号对应的数据
    protected long[] totalCnt;
    //维度组合对应的键
    protected IDataMapEntry<String,Integer>[] dimInfo;
    //查询维度成员组合统计
    protected Map<Object, Map<Object, Integer>> dimMemberComboStatistics;
    //是否有辅助查询维度
    protected boolean hasSecondaryDim;

    /**
     * Requires a primary dimension. The secondary slot stays null and all three counters start at
     * zero, so each row is counted by its primary column alone.
     */
    public FAFOlapDataStatisticsInfo(final IDataMapEntry<String,Integer> primayDim){
        if(primayDim==null){
            throw new KDBizException("未指定任何查询维度");
        }
        // Slot 0 is the primary dimension and slot 1 the secondary one. Each entry's value is the
        // column index read from row arrays, and getDimNumbers returns the keys in this same
        // order.
        this.dimInfo = new IDataMapEntry[2];
        //以fsaName为key， index为value
        this.dimInfo[PrimaryDim] = primayDim;
        this.hasSecondaryDim = false;
        this.dimMemberComboStatistics = new HashMap<>(16);
        this.totalCnt = new long[3];
        this.totalCnt[TotalRecCnt] = 0;
        this.totalCnt[TotalDimComboCnt] = 0;
        this.totalCnt[SkipDimComboCnt] = 0;
    }

    public FAFOlapDataStatisticsInfo(final IDataMapEntry<String,Integer> primayDim
            , final IDataMapEntry<String,Integer> secondaryDim){
        // The one-argument constructor runs first, so a null primary is rejected before the
        // secondary is checked.
        this(primayDim);
        if(secondaryDim==null){
            throw new KDBizException("未指定任何辅助查询维度");
        }
        this.dimInfo[SecondaryDim] = secondaryDim;
        this.hasSecondaryDim = true;
    }

    /**
     * Builds outer key primary member, inner key secondary member, value row count. Rows
     * (A,x),(A,x),(A,y) give {A={x=2,y=1}}. The row array must reach both column indexes.
     */
    public void updateDimMemberCnt(final Object[] rowData){
        Map<Object, Integer> dimMemBufMap = this.dimMemberComboStatistics.computeIfAbsent(
                rowData[this.dimInfo[PrimaryDim].getValue()]
                , v -> new HashMap<>(128)
        );

        // With no secondary dimension the primary column is read again, so two rows of A give
        // {A={A=2}}: one inner entry per primary member, which getSortedDimMemberStatistics relies
        // on.
        dimMemBufMap.compute(rowData[this.dimInfo[this.hasSecondaryDim ? 1 : 0].getValue().intValue()]
                , (k, v) -> (v == null ? 0 : v) + 1
        );
    }

    /**
     * updateDimMemberCnt does not touch this counter, so callers must count each record here
     * themselves.
     */
    public void updateTotalCnt(){
        totalCnt[TotalRecCnt] += 1L;
    }

    public void updateSkipCnt(){
        totalCnt[SkipDimComboCnt] += 1L;
    }

    //维度组合统计，重新统计。如果有修改就需要调用
    public void refreshStatistics(){
        // Must run after updates, because getTotalDimComboCnt only returns the value stored here.
        // With a secondary dimension, {A={x=2,y=1},B={z=5}} gives 3. Without one, each primary
        // member is one combination, so the outer size is used.
        int dimCombCnt = 0;
        if (this.hasSecondaryDim) {
            for (Map<Object, Integer> memMap : dimMemberComboStatistics.values()) {
                if(memMap==null){
                    continue;
                }
                dimCombCnt += memMap.size();
            }
        } else {
            //没有二维，等于主维度每个成员关联对应一条数据
            dimCombCnt = dimMemberComboStatistics.size();
        }
        this.totalCnt[TotalDimComboCnt] = dimCombCnt;
    }

    /**
     * Adds the source's record total and its count for each pair; the skip counter is not added.
     * Merging {A={x=1}} into {A={x=2}} gives {A={x=3}}. Empty inner maps in the source are
     * skipped, so no empty group is created.
     */
    public void merge(final FAFOlapDataStatisticsInfo srcStatisticInfo){
        //merge时机总记录数
        this.totalCnt[TotalRecCnt] += srcStatisticInfo.getTotalRecCnt();
        for (Map.Entry<Object, Map<Object, Integer>> en : srcStatisticInfo.dimMemberComboStatistics.entrySet()) {
            if (en.getValue().isEmpty()) {
                continue;
            }
            Map<Object, Integer> bufMap = this.dimMemberComboStatistics.computeIfAbsent(
                    en.getKey()
                    , v -> new HashMap<>(en.getValue().size())
            );

            for (Map.Entry<Object, Integer> memEn : en.getValue().entrySet()) {
                bufMap.compute(memEn.getKey()
                        , (key, value) -> (value == null ? 0 : value) + memEn.getValue().intValue()
                );
            }
        }
        refreshStatistics();
    }

    //查询维度编码
    public String[] getDimNumbers(){
        String[] dimNumbers = new String[dimInfo.length];
        for(int i=0;i<dimNumbers.length;i++){
            if(this.dimInfo[i]!=null) {
                dimNumbers[i] = this.dimInfo[i].getKey();
            }
        }
        return dimNumbers;
    }

    /**
     * Returns two maps, indexed by ProcessMemGroup and NeedSplitMemGroup. Each is keyed by primary
     * member and holds (member, count) lists sorted by count, highest first. With a secondary
     * dimension only each primary's own list is sorted, and primaries keep the HashMap's order.
     * Without one, the entries of all primaries are sorted together, so the primaries themselves
     * are ordered by count.
     */
    public Map<Object, List<Map.Entry<Object, Integer>>>[] getSortedDimMemberStatistics(final int splitGroupSize) {
        //第一个为需要直接进行处理的数据，第二个为需要进行拆分后进行处理的数据
        Map<Object, List<Map.Entry<Object, Integer>>> sortBufMap = new LinkedHashMap<>(dimMemberComboStatistics.size());
        Map<Object, List<Map.Entry<Object, Integer>>>[] resultMaps = new Map[2];
        if (this.hasSecondaryDim) {
            for (Map.Entry<Object, Map<Object, Integer>> en : dimMemberComboStatistics.entrySet()) {
                List<Map.Entry<Object, Integer>> sortBufList = sortBufMap.computeIfAbsent(en.getKey()
                        , v -> new ArrayList<>(en.getValue().entrySet()));

                Collections.sort(sortBufList, (src, target) -> target.getValue().intValue() - src.getValue().intValue());
            }
        } else {
            List<Map.Entry<Object, Integer>> sortBufList = new ArrayList<>(dimMemberComboStatistics.size());
            for (Map.Entry<Object, Map<Object, Integer>> en : dimMemberComboStatistics.entrySet()) {
                // updateDimMemberCnt and merge build these inner maps keyed by the primary member
                // itself, so the first entry carries that member's count.
                sortBufList.add(en.getValue().entrySet().iterator().next());
            }
            Collections.sort(sortBufList, (src, target) -> target.getValue().intValue() - src.getValue().intValue());
            sortBufMap.clear();
            sortBufList.forEach(v -> sortBufMap.put(v.getKey(), Collections.singletonList(v)));
        }
        // A negative size turns splitting off: everything goes to the process group, and the split
        // group is an immutable empty map.
        if(splitGroupSize<0){
            resultMaps[ProcessMemGroup] = sortBufMap;
            resultMaps[NeedSplitMemGroup] = Collections.emptyMap();
            return resultMaps;
        }
        resultMaps[ProcessMemGroup] = new LinkedHashMap<>(sortBufMap.size());
        resultMaps[NeedSplitMemGroup] = new LinkedHashMap<>(sortBufMap.size());
        for (Map.Entry<Object, List<Map.Entry<Object, Integer>>> en : sortBufMap.entrySet()) {
            List<Map.Entry<Object, Integer>> sortBufList;
            if((sortBufList=en.getValue())==null||sortBufList.isEmpty()){continue;}
            List<Map.Entry<Object, Integer>> processBufList = new LinkedList<>();
            List<Map.Entry<Object, Integer>> splitBufList = new LinkedList<>();
            for(Map.Entry<Object, Integer> memEn : en.getValue()){
                // Counts strictly above the size go to the split group. With size 100,
                // A={x=250,y=40} gives process {A=[y=40]} and split {A=[x=250]}. A primary appears
                // in a group only if it has entries there.
                if(memEn.getValue().intValue()>splitGroupSize){
                    splitBufList.add(memEn);
                    continue;
                }
                processBufList.add(memEn);
            }
            if(!processBufList.isEmpty()){
                resultMaps[ProcessMemGroup].put(en.getKey(), processBufList);
            }
            if(!splitBufList.isEmpty()){
                resultMaps[NeedSplitMemGroup].put(en.getKey(), splitBufList);
            }
        }
        return resultMaps;
    }

    @Override
    public String toString() {
        return "FSAOlapDataStatisticsInfo{" +
                "totalCnt=" + Arrays.toString(totalCnt) +
                ", dimInfo=" + Arrays.toString(dimInfo) +
                ", dimMemberComboStatistics=" + dimMemberComboStatistics +
                ", hasSecondaryDim=" + hasSecondaryDim +
                '}';
    }

    public long getTotalRecCnt() {
        return totalCnt[TotalRecCnt];
    }

    public long getSkipRecCnt() {
        return totalCnt[SkipDimComboCnt];
    }

    /**
     * Shows the last refreshStatistics or merge, not later calls to updateDimMemberCnt.
     */
    public long getTotalDimComboCnt(){
        if(totalCnt.length>1){
            return totalCnt[TotalDimComboCnt];
        }
        return 0;
    }

    public IDataMapEntry<String, Integer>[] getDimInfo() {
        return dimInfo;
    }

    public Map<Object, Map<Object, Integer>> getDimMemberComboStatistics() {
        return dimMemberComboStatistics;
    }

    public boolean isHasSecondaryDim() {
        return hasSecondaryDim;
    }

}
