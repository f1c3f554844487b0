/*
 * Orders entity states by entityId, ascending, using compareValues.
 */
package com.calrenia.app.data

import java.util.Comparator

private class EntityIdComparator : Comparator<EntityState> {
    override fun compare(a: EntityState, b: EntityState) = compareValues(a.entityId, b.entityId)
}
