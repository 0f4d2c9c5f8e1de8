package com.dalrotor.intelligid.addin.model;

import com.dalrotor.intelligid.addin.model.enums.BorrowState;

import java.util.Date;

/**
 * Summary of a borrowed document, as listed among the last borrowed documents.
 */
public class DocumentSummary {
	private Long electronicFileId;
	private Long documentId;
	private BorrowState borrowedState;
	private Date borrowedDate;
	private String documentTitle;
	private String fileName;
	private String version;

	/**
	 * @return the electronicFileId
	 */
	public Long getElectronicFileId() {
		return electronicFileId;
	}

	/**
	 * @param electronicFileId the electronicFileId to set
	 */
	public void setElectronicFileId(Long electronicFileId) {
		this.electronicFileId = electronicFileId;
	}

	/**
	 * @return the documentId
	 */
	public Long getDocumentId() {
		return documentId;
	}

	/**
	 * @param documentId the documentId to set
	 */
	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	/**
	 * @return the borrowedState
	 */
	public BorrowState getBorrowedState() {
		return borrowedState;
	}

	/**
	 * @param borrowedState the borrowedState to set
	 */
	public void setBorrowedState(BorrowState borrowedState) {
		this.borrowedState = borrowedState;
	}

	/**
	 * @return the borrowedDate
	 */
	public Date getBorrowedDate() {
		return borrowedDate;
	}

	/**
	 * @param borrowedDate the borrowedDate to set
	 */
	public void setBorrowedDate(Date borrowedDate) {
		this.borrowedDate = borrowedDate;
	}

	/**
	 * @return the documentTitle
	 */
	public String getDocumentTitle() {
		return documentTitle;
	}

	/**
	 * @param documentTitle the documentTitle to set
	 */
	public void setDocumentTitle(String documentTitle) {
		this.documentTitle = documentTitle;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

}
