// Stand-in for the Kingdee Cosmic platform: a list column showing a decimal.
package kd.bos.metadata.list;

public class DecimalListColumnAp extends ListColumnAp {
}
