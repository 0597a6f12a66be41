/*
 * Wraps a list of ComboItemBean items; toString prints the list through the list's own toString.
 */
package com.ralnezo.coolqiman.http.vo;

import java.util.List;

public class StrategyListResponseVo {

    /**
     * Null until setItems is called; the setter keeps the caller's list reference.
     */
    private List<ComboItemBean> items;

    public List<ComboItemBean> getItems() {
        return items;
    }

    public void setItems(List<ComboItemBean> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "StrategyListResponseVo{" +
                "items=" + items +
                '}';
    }
}
