package com.dalrotor.intelligid.addin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side lists of local documents and borrowed summaries. Getters return the live lists and
 * setters store the given list as is, so callers share them.
 */
public class ClientState {
	
	private List<DocumentDetail> documents = new ArrayList<DocumentDetail>();
	private List<DocumentSummary> borrowedDocuments = new ArrayList<DocumentSummary>();
	
	/**
	 * @return the documents
	 */
	public List<DocumentDetail> getDocuments() {
		return documents;
	}
	/**
	 * @param documents the documents to set
	 */
	public void setDocuments(List<DocumentDetail> documents) {
		this.documents = documents;
	}
	/**
	 * @return the borrowedDocuments
	 */
	public List<DocumentSummary> getBorrowedDocuments() {
		return borrowedDocuments;
	}
	/**
	 * @param borrowedDocuments the borrowedDocuments to set
	 */
	public void setBorrowedDocuments(List<DocumentSummary> borrowedDocuments) {
		this.borrowedDocuments = borrowedDocuments;
	}

	
}
