// Stand-in for the Kingdee Cosmic platform: a filter column of the scheme-filter view.
package kd.bos.metadata.filter;

public class SchemeFilterColumnAp extends FilterColumnAp {
}
