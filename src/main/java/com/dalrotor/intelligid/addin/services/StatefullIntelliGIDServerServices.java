/*
 * Every constructor and method throws a RuntimeException that points callers to the stateless
 * services instead. Because the constructor throws after calling super, no instance can be
 * obtained.
 */
package com.dalrotor.intelligid.addin.services;

import com.dalrotor.intelligid.addin.model.ClientState;
import com.dalrotor.intelligid.addin.model.DocumentDetail;
import com.dalrotor.intelligid.addin.model.IntelliGIDServerInfo;

import java.io.OutputStream;

public class StatefullIntelliGIDServerServices extends IntelliGIDServerServices {

	/**
	 * The superclass constructor runs first, and the exception follows immediately after, so
	 * construction never completes.
	 */
	public StatefullIntelliGIDServerServices(IntelliGIDServerInfo serverInfo, ClientState state) {
		super(serverInfo);
		throw new RuntimeException("This method has not been developped yet, use the stateless services instead");
	}	

	
	public void borrow(DocumentDetail electronicFile) {
		throw new RuntimeException("This method has not been developped yet, use the stateless services instead");
	}

	public void returnAsWorkVersion(DocumentDetail electronicFile) {
		throw new RuntimeException("This method has not been developped yet, use the stateless services instead");
	}
	
	public void returnAsFinalVersion(DocumentDetail electronicFile) {
		throw new RuntimeException("This method has not been developped yet, use the stateless services instead");
	}


	public void save(DocumentDetail electronicFile) {
		throw new RuntimeException("This method has not been developped yet, use the stateless services instead");
	}
	
	public void download(long electronicFileId, OutputStream stream) {
		throw new RuntimeException("This method has not been developped yet, use the stateless services instead");
	}
	
	public void updateState() {
		throw new RuntimeException("This method has not been developped yet, use the stateless services instead");
	}

}
