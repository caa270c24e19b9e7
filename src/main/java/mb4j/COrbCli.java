/*
 * Client that calls services through a native broker connection held as an opaque handle. The
 * handle is allocated by mcnew in the constructor and freed once through freeMem or finalize. The
 * setters and connect or connectIOR act on that handle. call passes the handles of a request and a
 * response CMyPkg, so the reply lands in the response package's native state.
 */
package mb4j;

public class COrbCli
{
    static{
    	// Only Throwable is caught here, so a load failure is printed and native calls fail later.
    	try
    	{
    		System.loadLibrary("mb4j_rt");
    	}
    	catch (Throwable e)
    	{
    		e.printStackTrace();
    	}
    }

	private byte[] p2mb;
	/**
	 * Guards mcfree so the handle is freed at most once across freeMem and finalize.
	 */
	private boolean NeedFree;

    public native static void setMacOn(byte[] p2mb);
    public native static void setMacOff(byte[] p2mb);
    public native static void setFileDir(byte[] p2mb, byte[] dir);
    public native static void setConfFile(byte[] p2mb, byte[] ConfFile);

    public native static byte [] mcnew();
    public native static void mcfree(byte[] p2mb);
     
    public native static int connect(byte [] p2mb, byte[] broker);
    public native static int connectIOR(byte [] p2mb, byte[] broker);
    
    public native static int call(byte[] p2mb, byte[] service, byte [] p2pkg_req, byte [] p2pkg_res,
    		long timeout);

    public native static byte[] getErrMsg(byte[] p2mb);
    
    public COrbCli()
    {
    	p2mb = mcnew();
    	NeedFree = true;
    }
    
    protected void finalize() throws Throwable
    {
    	if (NeedFree)
    	{
    		mcfree(p2mb);
    		NeedFree = false;
    	}
    	super.finalize();
    }
     
    public void freeMem()
    {
    	if (NeedFree)
    	{
    		mcfree(p2mb);
    		NeedFree = false;
    	}
    }
    
    public void setMacOn()
    {
    	COrbCli.setMacOn(p2mb);	
    }
    
    public void setMacOff()
    {
    	COrbCli.setMacOff(p2mb);	
    }
    
    public void setFileDir(String dir)
    {
    	COrbCli.setFileDir(p2mb, dir.getBytes());
    }
    
    public void setConfFile(String ConfFile)
    {
    	COrbCli.setConfFile(p2mb, ConfFile.getBytes());
    }
    
    public int call(String in_service, CMyPkg in_p2pkg_req, CMyPkg out_p2pkg_res, long timeout)
    {
        // The timeout value is passed through unchanged, and the int status comes straight from
        // native code.
        return COrbCli.call(p2mb, in_service.getBytes(), in_p2pkg_req.getHandle(), out_p2pkg_res.getHandle(), timeout);
    }  
    
    public int connect(String broker)
    {
        return COrbCli.connect(p2mb, broker.getBytes());
    }  
    
    public int connectIOR(String broker)
    {
        return COrbCli.connectIOR(p2mb, broker.getBytes());
    }  

    public String getErrMsg()
    {
    	// Reads the error text kept on the native client handle, decoded with the default charset.
    	return new String(COrbCli.getErrMsg(p2mb));
    }

}
