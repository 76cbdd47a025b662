/*
 * Two purchase kinds, subscription and one-time buy. Each stores its SKU list on the shared enum
 * constant, and setList returns that constant.
 */
package com.fennozo.iaphelper.bean;

import java.util.List;

public enum PayType {
  SUB,
  BUY;

  private List<String> skuList;

  public List<String> getSkuList() {
    return skuList;
  }

  public PayType setList(List<String> list) {
    skuList = list;
    return this;
  }
}
