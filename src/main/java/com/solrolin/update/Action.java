/*
 * Abstract callback with one no-argument invoke method for subclasses to implement.
 */
package com.solrolin.update;

public abstract class Action {
	public abstract void invoke();
}
