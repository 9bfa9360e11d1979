// Stand-in for the Kingdee Cosmic platform: a list column showing a date.
package kd.bos.metadata.list;

public class DateListColumnAp extends ListColumnAp {
}
