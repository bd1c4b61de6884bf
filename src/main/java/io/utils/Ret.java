/*
 * Carries a failed result: a message for logs, a message for the user and a numeric code. Callers
 * in these files return null for success and a Ret for failure. The r factories build a Ret and
 * log it at once, printing to the console when no logger is set.
 */
package io.utils;

public class Ret {

	private IOLogger logger = null;
	private String errmsg;
	private String appmsg;
	/**
	 * Set after a logger write so that logging the same Ret again does not repeat it; the console
	 * path never sets it.
	 */
	private boolean logged=false;
	private int errorcode =0;

	public final static int SUCCESS_CODE =0;

	public final static int DEFAULT_ERROR_CODE =1;



	public String  toString() {
		return errmsg;
	}

	public Ret (IOLogger logger, int errcode, String appmsg, String errmsg) {
		this.logger = logger;
		this.errmsg = errmsg;
		if (appmsg!=null) {
			this.appmsg = appmsg;
		}  else {
			this.appmsg = "Unable to complete function." ;
		}
		this.errorcode=errcode;
	}

	public static Ret r(IOLogger logger, String errmsg) {
		Ret r =  new Ret(logger,DEFAULT_ERROR_CODE, null, errmsg);
		r.log();
		return r;
	}
	public static Ret r(IOLogger logger, int errcode, String errmsg) {
		Ret r =  new Ret(logger, errcode,null, errmsg);
		r.log();
		return r;
	}
	public static Ret r(IOLogger logger,int errcode, String appmsg, String errmsg) {
		Ret r =  new Ret(logger,errcode, appmsg, errmsg);
		r.log();
		return r;
	}

	private void log() {
		// when the logger is not defined, write directly to the console
		if (logger==null) {
			System.out.println("Log msg: "+errmsg);
			return;
		}
		// don't log more than once
		if (logged) return;
		String caption  = errmsg;
		// The code is appended only when it differs from the default, so r(logger, msg) logs the
		// message alone.
		if ((errorcode != DEFAULT_ERROR_CODE)) {
			caption += " Errorcode: "+errorcode;
	    }
		logger.error(caption);
		logged = true;
	}

	public String geterrmsg() {
		return errmsg;
	}
	public String getappmsg() {
		return appmsg;
	}

	public int geterrcode() {
		return errorcode;
	}



}
