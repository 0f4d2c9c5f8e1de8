package com.dalrotor.intelligid.addin.model.enums;

/**
 * Borrow status of a document as seen by the current user.
 */
public enum BorrowState {

	/**
	 * The document is borrowed by the current user
	 */
	BORROWED_BY_USER,
	
	/**
	 * The document is borrowed by an other user
	 */
	BORROWED_BY_OTHER_USER, 
	
	/**
	 * The document is not borrowed
	 */
	NOT_BORROWED, 


}
