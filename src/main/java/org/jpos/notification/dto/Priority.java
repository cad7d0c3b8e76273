/*
 * Three priority levels; their ordinals follow declaration order.
 */
package org.jpos.notification.dto;

public enum Priority {
    ALTA, MEDIA, BAJA
}
