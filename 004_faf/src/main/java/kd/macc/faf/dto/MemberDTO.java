/*
 * Serializable member bean with id, number and name. The no-arg constructor plus setters fill it
 * field by field, while the full constructor takes (id, number, name); FAFF7Return builds on it.
 */
package kd.macc.faf.dto;

import java.io.Serializable;

/**
 * 外部系统（EPM/BCM）维度成员，引入度量时按成员组合生成度量
 */
public class MemberDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    /**
     * JSON反序列化用
     */
    public MemberDTO() {
    }

    public MemberDTO(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
