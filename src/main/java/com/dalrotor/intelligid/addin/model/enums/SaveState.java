package com.dalrotor.intelligid.addin.model.enums;

/**
 * readElectronicFileID sets NOT_SAVED when no electronic file ID is found.
 */
public enum SaveState {

	/**
	 * The document was not saved.
	 */
	NOT_SAVED,

	/**
	 * The document was saved.
	 */
	SAVED, 
	
	/**
	 * A save request is in progress.
	 */
	SAVE_IN_PROGRESS, 

}
