package kd.macc.faf.param;

import java.io.Serializable;

/**
 * F7选择返回值（维度、成员：id、名称、编码），也以JSON数组在父子页面间传递
 */
public class FAFF7Return implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;

    /**
     * JSON反序列化用
     */
    public FAFF7Return() {
    }

    public FAFF7Return(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
