// Stand-in for the Kingdee Cosmic platform: hook a Qing custom table calls to open a linked page.
package com.kingdee.bos.qing.api.customtable.interfaces;

import java.util.Map;

import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

public interface CustomHyperLinkAccessor {

    /** The parameters the link takes, by name. */
    Map<String, CustomHyperParam> initParams();

    /** Opens the linked page with the parameters' values. */
    void jump(Map<String, CustomHyperParam> params, Map<String, Object> context);
}
