package com.evteza.hellokid.http;

import java.util.List;

/**
 * One page of list results plus paging counters; has_more tells whether another page follows.
 */
public class Pager<T> {
    public List<T> data;
    public Integer currentPage;
    public Integer lastPage;
    public boolean has_more;
    public Integer total;
    public Integer perPage;
}
