/*
 * Wraps a Packet whose wire form is compressed and then encrypted with a per-group password, and
 * renders packets as one-line text for logs. serialize takes the bytes from serialize_data,
 * compresses them, encrypts the result and returns it, giving back an empty array when a step
 * fails. unserialize runs the same steps in reverse on indata, replacing indata after each one,
 * and then hands the plaintext to unserialize_data. The display helpers read the request or
 * response id, the function name, the blob size and every datapile entry.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Packet;
import io.utils.Ret;
import io.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a packet meant for an application. The payload is compressed and encrypted with the group password.
 */
public class apppacket extends Packet
{

	public int version = 1;
	/**
	 * Key handed to zutils.encrypt and zutils.decrypt. Both constructors replace a null password
	 * with a built-in default string, so a packet built without one still has a key; setgrouppw
	 * stores its argument as given.
	 */
	private String grouppw = null;
	
	public apppacket(IOLogger pLog, String pGrouppw)
	{
		super(pLog);
		grouppw = pGrouppw;
		if (grouppw == null)
			grouppw = "nomoreta";
	}
	
	/**
	 * Same as the constructor above, except that pData is passed on to the Packet constructor.
	 */
	public apppacket(IOLogger pLog, String pGrouppw, byte[] pData)
	{
		super(pLog, pData);
		grouppw = pGrouppw;
		if (grouppw == null)
			grouppw = "nomoreta";
	}

	/**
	 * Package-private; the new password takes effect on the next serialize or unserialize call.
	 */
	void setgrouppw(String pPassword)
	{
		grouppw = pPassword;
	}
	
    /**
     * Uses the log argument rather than this.log. Callers must test for a zero-length result, not
     * null, to detect failure, because every failure path returns an empty array.
     */
    public byte[] serialize(IOLogger log)
    {
    	byte[] work = this.serialize_data();
    	// an empty array is serialize_data's failure; it is passed on, not encrypted.
    	if (work.length == 0)
    		return work;
    	// Out-parameter list: after each zutils call, the code reads that step's output from index
    	// 0 of this list.
    	ArrayList<Object> resultparams = new ArrayList<Object>();
    	
    	// first compress the data
    	Ret compressed = zutils.compress_data(log, work, resultparams);
    	// A non-null Ret marks a failed step; its error detail is dropped here and only the empty
    	// array reaches the caller.
    	if (compressed != null)
    		return new byte[0];
    	
    	// now encrypt the compressed data with the group password
    	Ret encrypted = zutils.encrypt(log, (byte[])resultparams.get(0), grouppw, new byte[0], resultparams);
    	if (encrypted != null)
    		return new byte[0];
    	
    	// done
    	return (byte[])resultparams.get(0);
    }

    /**
     * The order must mirror serialize: the data was compressed before it was encrypted, so it is
     * decrypted first and decompressed second. The result is the first failing step's Ret, or else
     * whatever unserialize_data returns.
     */
    public Ret unserialize()
    {    	
    	ArrayList<Object> resultparams = new ArrayList<Object>();
    	
    	// first decrypt the data
    	Ret ret = zutils.decrypt(this.log, this.indata, this.grouppw, resultparams);
    	if (ret != null)
    		return ret;
    	
    	// indata is overwritten with the decrypted bytes because decompress_data reads
    	// this.indata. If decrypt fails, indata keeps its encrypted bytes.
    	indata = (byte[])resultparams.get(0);
    	
    	// second decompress the data
    	ret = zutils.decompress_data(this.log, this.indata, resultparams);
    	if (ret != null)
    		return ret;
    	
    	indata = (byte[])resultparams.get(0);
    	
    	// third parse the data
    	return this.unserialize_data();
    }
    
    public String toString()
    {
    	return apppacket_display(this);
    }
    
    /**
     * Builds one log line. For example, function "ping" with zri=42 and no blob gives "Function:
     * ping. Req_id: 42. No blob", followed by one ", key=value" entry per datapile item.
     */
    public static String apppacket_display(apppacket pPacket)
    {
    	String pid = "";
    	boolean reqorresp = true;
    	
    	// zri and zrd are read first. When both are present, zrd's value wins and the label
    	// switches to Resp_id. A value of 0 prints as "unsolicited".
    	Long zri = pPacket.getlong8("zri");
    	if (zri != null)
    	{
    		if (zri.longValue() == 0)
    			pid = "unsolicited";
    		else
    			pid = "" + zri.longValue();
    	}
    	
    	Long zrd = pPacket.getlong8("zrd");
    	if (zrd != null)
    	{
    		reqorresp = false;
    		if (zrd.longValue() == 0)
    			pid = "unsolicited";
    		else
    			pid = "" + zrd.longValue();    		
    	}
    	
    	// A non-null id always leaves pid non-empty, so ari and ard are only consulted when
    	// neither zri nor zrd was present; ard overrides ari in the same way.
    	if (pid.equals(""))
    	{
    		Long ri = pPacket.getlong8("ari");
    		if (ri != null)
    		{
    			if (ri.longValue() == 0)
    				pid = "unsolicited";
    			else
    				pid = "" + ri.longValue();
    		}

    		Long rd = pPacket.getlong8("ard");
    		if (rd != null)
    		{
    			if (rd.longValue() == 0)
    				pid = "unsolicited";
    			else
    				pid = "" + rd.longValue();
    			reqorresp = false;
    		}
    	}
    	
    	// No id key was found at all.
    	if (pid.equals(""))
    		pid = "N/A";

    	String function = getfunctiondisplaytext(pPacket);
    	
    	String blobdata = "No blob";
    	if (pPacket.blob != null)
    		blobdata = "Blob is " + pPacket.blob.length + " bytes";
    	
    	
    	String extradata = "";
    	 
    	// Every entry is listed, including the id keys already shown above, so zri=42 also appears
    	// as ", zri=42". Byte arrays are shown as hex text passed through Utils.maxout with a
    	// limit of 20.
    	Iterator<String> iter = pPacket.datapile.keySet().iterator();
    	while(iter.hasNext())
    	{
    		String key = iter.next();
    		Object val = pPacket.datapile.get(key);
    		if (val == null)
    			val = "[null]";
    		else
    		{
    			if (val instanceof byte[])
    				val = Utils.maxout(Utils.bytestohexstring((byte[])val), 20);
    		}
    		extradata += ", " + key + "=" + val.toString();
    	}
    	
    	return "Function: " + function + ". " + (reqorresp ? "Req_id: " : "Resp_id: ") + pid + ". " + blobdata + extradata;

    }
    
    /**
     * Maps known function codes to readable names and returns any other code unchanged. Because
     * equals is called on pPacket.function, a null function throws NullPointerException.
     */
    public static String getfunctiondisplaytext(apppacket pPacket)
    {
    	String function = pPacket.function;
    	
    	if (pPacket.function.equals("ping"))
			function = "ping";
		else if (pPacket.function.equals("pingack"))
			function = "ping_ack";
		else if (pPacket.function.equals("getpeerinfo"))
			function = "get_peer_info";
		else if (pPacket.function.equals("getpeerinforesponse"))
			function = "get_peer_info_response";
		else if (pPacket.function.equals("sharepeerlist"))
			function = "share_peer_list";
		else if (pPacket.function.equals("bye"))
			function = "goodbye";
		else if (pPacket.function.equals("ai"))
			function = "app_info";
		else if (pPacket.function.equals("air"))
			function = "app_info_response";
		else if (pPacket.function.equals("findnodebroadcast"))
			function = "find_node_broadcast";
		else if (pPacket.function.equals("findnodebroadcastresponse"))
			function = "find_node_broadcast_response";    		
		else if (pPacket.function.equals("startapp"))
			function = "cmd_start_app";
		else if (pPacket.function.equals("startappok"))
			function = "cmd_start_app_ok";
		else if (pPacket.function.equals("startapperr"))
			function = "cmd_start_app_err";
		else if (pPacket.function.equals("startappbusy"))
			function = "cmd_start_app_busy";
		else if (pPacket.function.equals("Z"))
			function = "cmd_route_data";
		else if (pPacket.function.equals("registerapp"))
			function = "cmd_register_app";
		else if (pPacket.function.equals("registerappresponse"))
			function = "cmd_register_app_response";
		else if (pPacket.function.equals("unregisterallappgroup"))
			function = "cmd_unregister_all_app_group";
		else if (pPacket.function.equals("unregisterallappgroupresponse"))
			function = "cmd_unregister_all_app_group_response";
		
		return function;
    }
}
