/*
 * Declares one no-argument, no-result update() method for implementing classes.
 */
package com.caltario.howoldiam.entity.interfaces;

public interface Updatable {
    void update();
}
