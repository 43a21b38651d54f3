package com.velvifen.common.model;

/**
 * A change applied to a freshly read entity before it is written back.
 */
public interface EntityUpdate<T> {
	void apply(T entity);
}
