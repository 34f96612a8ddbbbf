package com.ixviria.messenger

/** Newest search result first, ordered by the message's time. */
class SearchResultsDescendingComparator<T> : Comparator<Pair<T, Message>> {
    /**
     * b is compared before a, reversing the order so later times sort first.
     */
    override fun compare(a: Pair<T, Message>, b: Pair<T, Message>): Int =
        compareValues(date(b.second.time), date(a.second.time))
}
