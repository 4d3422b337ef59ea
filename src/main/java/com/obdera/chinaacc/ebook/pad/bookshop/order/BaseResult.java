/*
 * Common serializable supertype for order results passed to OrderCallback.onSuccess.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.order;

import java.io.Serializable;

public abstract class BaseResult implements Serializable {
}
