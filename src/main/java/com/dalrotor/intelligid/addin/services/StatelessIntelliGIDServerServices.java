/*
 * Turns the inherited request methods into operations on model objects. Each public method passes
 * the id, file or entry id from a DocumentDetail or EmailDetail to a superclass request, then
 * writes values from the response back onto that same object. Borrow, both returns and refresh
 * pass their response through the private updateDocument. That method looks for a
 * documents/document element and either marks the document as missing or lets ResponseUtils
 * overwrite its fields.
 */
package com.dalrotor.intelligid.addin.services;

import com.dalrotor.intelligid.addin.model.DocumentDetail;
import com.dalrotor.intelligid.addin.model.DocumentSummary;
import com.dalrotor.intelligid.addin.model.EmailDetail;
import com.dalrotor.intelligid.addin.model.IntelliGIDServerInfo;
import com.dalrotor.intelligid.addin.model.enums.SaveState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class StatelessIntelliGIDServerServices extends IntelliGIDServerServices {

	public StatelessIntelliGIDServerServices(IntelliGIDServerInfo serverInfo) {
		super(serverInfo);
	}

	
	/**
	 * Only the id is sent; the document's fields are replaced from the returned description.
	 */
	public void borrow(DocumentDetail document) {
		Element response = borrow(null, null, null, false, document.getId());
		updateDocument(document, response);		
	}

	public void returnAsWorkVersion(DocumentDetail document) {
		Element response = returnAsWorkVersion(null, null, null, false, document.getId(), document.getFile());
		updateDocument(document, response);
	}
	
	public void returnAsFinalVersion(DocumentDetail document) {
		Element response = returnAsFinalVersion(null, null, null, false, document.getId(), document.getFile());
		updateDocument(document, response);
	}


	public void save(DocumentDetail document) {
		// The ids and version come from attributes of the response; a missing attribute makes
		// Long.valueOf throw NumberFormatException.
		Element response = save(null, null, null, false, document.getId(), document.getEmplacementAvantAjout(), document.getFile());
		document.setId(Long.valueOf(response.getAttributeValue("ElectronicFileID")));
		document.setDocumentId(Long.valueOf(response.getAttributeValue("DocumentID")));
		document.setVersion(response.getAttributeValue("Version"));
		// Always set to SAVE_IN_PROGRESS here, since no completion flag is read; a later refresh
		// through updateDocument sets it from Complete.
		document.setSaveState(SaveState.SAVE_IN_PROGRESS);
	}	
	
	public void save(EmailDetail document) {
		Element response = saveEmail(document.getEntryId(), document.getFile());
		// Only the document id is copied back for an email, and its state is set to
		// SAVE_IN_PROGRESS in the same way as a document save.
		document.setDocumentId(Long.valueOf(response.getAttributeValue("DocumentID")));
		document.setSaveState(SaveState.SAVE_IN_PROGRESS);
	}	

	public void download(long electronicFileId, File file) {
		try {
			// Opening the stream creates or truncates the file; a FileNotFoundException, for
			// example for a missing parent directory, is rethrown unchecked.
			getFile(electronicFileId, new FileOutputStream(file));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public void download(DocumentDetail document) {
		// Calling longValue throws a NullPointerException when the document has no id yet.
		download(document.getId().longValue(), document.getFile());
	}


	/**
	 * Starts from an object that holds only the id, so everything else comes from the refresh,
	 * which may only mark it as not existing.
	 */
	public DocumentDetail getDocumentDetail(long id) {
		DocumentDetail document = new DocumentDetail();
		document.setId(id);
		updateDocument(document);
		return document;
	}

	
	public void updateDocument(DocumentDetail document) {
		if(document.getId() == null) {
			throw new RuntimeException("File id must be not null");
		}
		
		// A single-entry map keyed by the document id is the form in which the shared update
		// request takes the documents to describe.
		Map<Long, Long> ids = new HashMap<Long, Long>();
		ids.put(document.getId(), 0L);
		Element response = update(ids, null, null, false);
		updateDocument(document, response);
	}


	private void updateDocument(DocumentDetail document, Element response) {
		Element documents  = response.getChild("documents");
		Element documentElement = documents.getChild("document");
		// When the response has no document child, only the exist flag changes and every other
		// field keeps its previous value.
		if(documentElement == null) {
			document.setExist(false);
		}
		else {
			ResponseUtils.updateDocument(document, documentElement);
		}
	}

	
	public List<DocumentSummary> get15LastBorrowedDocuments(List<String> extensions) {
		Element response = update(null, null, extensions, false);
		Element documents  = response.getChild("borrowedDocuments");
		List<DocumentSummary> documentSummaries = new ArrayList<DocumentSummary>();
		// One summary is built for each document child, in response order; this method applies no
		// count limit of its own.
		for (Object documentSummaryElementObject : documents.getChildren("document")) {
			Element documentSummaryElement = (Element) documentSummaryElementObject;
			DocumentSummary documentSummary = ResponseUtils.toDocumentSummary(documentSummaryElement);
			documentSummaries.add(documentSummary);
		}
		return documentSummaries;
	}

	
	public void updateEmailDetail(EmailDetail emailDetail) {
		Element response = super.getDocumentWithEntryId(emailDetail.getEntryId());
		// A DocumentID attribute holding the literal text null means no stored document, and the
		// email detail is left untouched.
		if(!response.getAttributeValue("DocumentID").equals("null")){
			emailDetail.setDocumentId(Long.valueOf(response.getAttributeValue("DocumentID")));
			// An absent Complete attribute gives false through Boolean.valueOf, so the email is
			// reported as SAVE_IN_PROGRESS.
			boolean complete = Boolean.valueOf(response.getAttributeValue("Complete"));
			emailDetail.setSaveState(complete ? SaveState.SAVED : SaveState.SAVE_IN_PROGRESS);
		}
	}

	
	public Map<String, String> getConfiguration() {
		Element response = update(null, null, null, true);
		Map<String, String> parameters = new HashMap<String, String>();
		// Each direct child becomes a name-to-text entry; when two children share a name, the
		// later one overwrites the earlier, and getValue joins the text of nested descendants.
		for (Object parameterObject : response.getChildren()) {
			Element parameter = (Element) parameterObject;
			parameters.put(parameter.getName(), parameter.getValue());
		}
		return parameters;
	}

}
