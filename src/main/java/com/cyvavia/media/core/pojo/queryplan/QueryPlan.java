package com.cyvavia.media.core.pojo.queryplan;

/**
 * One row of an SQLite "EXPLAIN QUERY PLAN" result.
 */
public class QueryPlan {

    protected final long id;
    protected final long order;
    protected final long from;
    protected final String detail;

    public QueryPlan(long id, long order, long from, String detail) {
        this.id = id;
        this.order = order;
        this.from = from;
        this.detail = detail;
    }

    public long getId() {
        return id;
    }

    public long getOrder() {
        return order;
    }

    public long getFrom() {
        return from;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        return id + "|" + order + "|" + from + "|" + detail;
    }
}
