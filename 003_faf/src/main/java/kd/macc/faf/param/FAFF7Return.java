/*
 * Member-shaped F7 result (id, name, number) that can be rebuilt from JSON through its no-arg
 * constructor.
 */
package kd.macc.faf.param;

import kd.macc.faf.dto.MemberDTO;

/**
 * F7选择返回值（维度、成员：id、名称、编码），也以JSON数组在父子页面间传递
 */
public class FAFF7Return extends MemberDTO {

    private static final long serialVersionUID = 1L;

    /**
     * JSON反序列化用
     */
    public FAFF7Return() {
    }

    /**
     * Takes name before number, then passes them on in MemberDTO's (id, number, name) order.
     */
    public FAFF7Return(Long id, String name, String number) {
        super(id, number, name);
    }
}
