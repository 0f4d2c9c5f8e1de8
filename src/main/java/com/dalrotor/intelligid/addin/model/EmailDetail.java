package com.dalrotor.intelligid.addin.model;

import com.dalrotor.intelligid.addin.model.enums.SaveState;
import com.dalrotor.intelligid.addin.utils.OfficeDocumentPropertiesUtil;

import java.io.File;
import java.io.IOException;

import javax.mail.MessagingException;

/**
 * Email file with its entry ID. The entry ID is taken from the file itself by readEntryId.
 */
public class EmailDetail {
	private Long documentId;
	private SaveState saveState;
	private String entryId;
	private File file;

	/**
	 * @return the documentId
	 */
	public Long getDocumentId() {
		return documentId;
	}

	/**
	 * @param documentId
	 *            the documentId to set
	 */
	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	/**
	 * @return the entryId
	 */
	public String getEntryId() {
		return entryId;
	}

	/**
	 * @param entryId
	 *            the entryId to set
	 */
	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	/**
	 * @return the saveState
	 */
	public SaveState getSaveState() {
		return saveState;
	}

	/**
	 * @param saveState
	 *            the saveState to set
	 */
	public void setSaveState(SaveState saveState) {
		this.saveState = saveState;
	}

	
	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(File file) {
		this.file = file;
	}

	public void readProperties() {

	}

	/**
	 * Replaces entryId with the value read from file. IO and mail parsing errors propagate to the
	 * caller.
	 */
	public void readEntryId() throws IOException, MessagingException {
		this.entryId = OfficeDocumentPropertiesUtil.getEntryID(file);
	}
}
