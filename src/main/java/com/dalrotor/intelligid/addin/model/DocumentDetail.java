package com.dalrotor.intelligid.addin.model;

import com.dalrotor.intelligid.addin.model.enums.BorrowState;
import com.dalrotor.intelligid.addin.model.enums.SaveState;
import com.dalrotor.intelligid.addin.utils.DocumentVideException;
import com.dalrotor.intelligid.addin.utils.OfficeDocumentPropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Reference to a local document.
 */
public class DocumentDetail {
	/**
	 * Electronic file ID, a separate field from documentId. It is read from and written to a
	 * property of the file by readElectronicFileID and writeElectronicFileID.
	 */
	private Long id;
	private String documentTitle;
	private File file;
	private Long documentId;
	private SaveState saveState;
	private BorrowState borrowedState;
	private Date lastUpdate;
	private String version;
	private String lastVersion;
	private Long lastVersionElectronicFileID;
	private Long lastVersionServerLength;
	private String lastVersionFileName;
	/**
	 * Permission, collaboration and existence flags are false until set.
	 */
	private boolean readPermissions;
	private boolean writePermissions;
	private boolean collaborativeWork;
	private boolean exist;
	private String fileName;
	private Date BorrowedDate;
	private Date lastDocumentModification;
	/**
	 * Primitive, so this is 0 until set, while lastVersionServerLength stays null.
	 */
	private long serverLength;
	private String emplacementAvantAjout;
	
	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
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
	 * @return the saveState
	 */
	public SaveState getSaveState() {
		return saveState;
	}

	/**
	 * @param saveState the saveState to set
	 */
	public void setSaveState(SaveState saveState) {
		this.saveState = saveState;
	}

	/**
	 * @return the lastUpdate
	 */
	public Date getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * @param lastUpdate the lastUpdate to set
	 */
	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * @return the lastVersion
	 */
	public String getLastVersion() {
		return lastVersion;
	}

	/**
	 * @param lastVersion the lastVersion to set
	 */
	public void setLastVersion(String lastVersion) {
		this.lastVersion = lastVersion;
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
	 * @return the readPermissions
	 */
	public boolean isReadPermissions() {
		return readPermissions;
	}

	/**
	 * @param readPermissions the readPermissions to set
	 */
	public void setReadPermissions(boolean readPermissions) {
		this.readPermissions = readPermissions;
	}

	/**
	 * @return the writePermissions
	 */
	public boolean isWritePermissions() {
		return writePermissions;
	}

	/**
	 * @param writePermissions the writePermissions to set
	 */
	public void setWritePermissions(boolean writePermissions) {
		this.writePermissions = writePermissions;
	}

	/**
	 * @return the collaborativeWork
	 */
	public boolean isCollaborativeWork() {
		return collaborativeWork;
	}

	/**
	 * @param collaborativeWork the collaborativeWork to set
	 */
	public void setCollaborativeWork(boolean collaborativeWork) {
		this.collaborativeWork = collaborativeWork;
	}

	/**
	 * @return the exist
	 */
	public boolean isExist() {
		return exist;
	}

	/**
	 * @param exist the exist to set
	 */
	public void setExist(boolean exist) {
		this.exist = exist;
	}

	/**
	 * @return the borrowedDate
	 */
	public Date getBorrowedDate() {
		return BorrowedDate;
	}

	/**
	 * @param borrowedDate the borrowedDate to set
	 */
	public void setBorrowedDate(Date borrowedDate) {
		BorrowedDate = borrowedDate;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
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
	
	/**
	 * @return the lastVersionElectronicFileID
	 */
	public Long getLastVersionElectronicFileID() {
		return lastVersionElectronicFileID;
	}

	/**
	 * @param lastVersionElectronicFileID the lastVersionElectronicFileID to set
	 */
	public void setLastVersionElectronicFileID(Long lastVersionElectronicFileID) {
		this.lastVersionElectronicFileID = lastVersionElectronicFileID;
	}

	public Long getLastVersionServerLength() {
		return this.lastVersionServerLength;
	}
	
	public void setLastVersionServerLength(Long length) {
		this.lastVersionServerLength = length;
	}
	
	public String getLastVersionFileName() {
		return this.lastVersionFileName;
	}
	
	public void setLastVersionFileName(String fileName) {
		this.lastVersionFileName = fileName;
	}
	
	/**
	 * @return the lastDocumentModification
	 */
	public Date getLastDocumentModification() {
		return lastDocumentModification;
	}

	/**
	 * @param lastDocumentModification the lastDocumentModification to set
	 */
	public void setLastDocumentModification(Date lastDocumentModification) {
		this.lastDocumentModification = lastDocumentModification;
	}

	
	/**
	 * @return the serverLength
	 */
	public long getServerLength() {
		return serverLength;
	}

	/**
	 * @param serverLength the serverLength to set
	 */
	public void setServerLength(long serverLength) {
		this.serverLength = serverLength;
	}
	
	/**
	 * True only when both version and lastVersion are set and equal. Two nulls give false.
	 */
	public boolean isLastVersion() {
		if(version != null && lastVersion != null && version.equals(lastVersion)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads id from the named property of the file. With no file, id keeps its value. If id ends
	 * up null, saveState becomes NOT_SAVED. Otherwise saveState is left as it was. Read failures
	 * are rethrown as RuntimeException.
	 */
	public void readElectronicFileID(String propriete) {
		if (file != null) {
			try {
				id = OfficeDocumentPropertiesUtil.getLongProperty(file, propriete);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (DocumentVideException e) {
				throw new RuntimeException(e);
			}
		}
		if (id == null) {
			this.saveState = SaveState.NOT_SAVED;
		}
	}
	
	/**
	 * Writes id as decimal text into the named property, so 42 is stored as "42". Does nothing
	 * when file or id is null. Write failures are rethrown as RuntimeException.
	 */
	public void writeElectronicFileID(String propriete) {
		if (file != null && id != null) {
			try {
				OfficeDocumentPropertiesUtil.writeProperty(this.file, file, propriete, id + "");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * @return the emplacementAvantAjout
	 */
	public String getEmplacementAvantAjout() {
		return emplacementAvantAjout;
	}

	/**
	 * @param emplacementAvantAjout the emplacementAvantAjout to set
	 */
	public void setEmplacementAvantAjout(String emplacementAvantAjout) {
		this.emplacementAvantAjout = emplacementAvantAjout;
	}

}
