/*
 * Immutable pairing of an external dimension with its chosen members; every field is final and set
 * only in the constructor, which takes number before name.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 外部系统（EPM/BCM）维度及所选成员，引入度量时使用
 */
public class DimensionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;

    /**
     * 维度成员所在的实体
     */
    private final String dimEntityName;

    /**
     * 所选的维度成员
     */
    private final List<MemberDTO> memberList;

    public DimensionDTO(Long id, String number, String name, String dimEntityName, List<MemberDTO> memberList) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dimEntityName = dimEntityName;
        // The list is kept as passed, so later changes by the caller show through getMemberList.
        this.memberList = memberList;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDimEntityName() {
        return dimEntityName;
    }

    public List<MemberDTO> getMemberList() {
        return memberList;
    }
}
