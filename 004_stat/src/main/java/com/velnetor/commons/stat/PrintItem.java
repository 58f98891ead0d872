/*
 * Immutable pair of a stats key and its counter values, queued for printing.
 */
package com.velnetor.commons.stat;

/**
 * 一条待打印的统计: key 及其 values
 */
final class PrintItem {
    final StringsKey key;
    final long[] values;

    PrintItem(StringsKey key, long[] values) {
        this.key = key;
        this.values = values;
    }
}
