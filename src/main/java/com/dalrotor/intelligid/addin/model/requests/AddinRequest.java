package com.dalrotor.intelligid.addin.model.requests;

/**
 * DTO for request send to IntelliGID server.
 *
 */
public class AddinRequest {
}
