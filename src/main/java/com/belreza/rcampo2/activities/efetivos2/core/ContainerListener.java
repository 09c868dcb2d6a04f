/*
 * Callbacks through which a Container reports step loading, fetching and completion to its owner.
 */
package com.belreza.rcampo2.activities.efetivos2.core;

import java.util.List;

public interface ContainerListener {
    void onFetch(Container container, Content content);
    void onFinish(List<Content> previous);
    void onLoad(Container container, Content content);
    void onTotal(Container container, Content content, int total);
    void search();
}
