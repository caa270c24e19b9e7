/*
 * Wraps a native message package that is held as an opaque byte-array handle. It offers typed
 * field setters and getters keyed by group and field name, a list of attached file names, and
 * conversion to and from packed text and XML. The no-argument constructor allocates the handle
 * with mpnew and owns it, freeing it once through freeMem or finalize as guarded by NeedFree. An
 * instance built around an existing handle never frees it. String arguments are turned into bytes
 * with the platform default charset, and overloads without a group use "DEFAULT".
 */
package mb4j;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

public class CMyPkg
{
    static{    	
    	// A failed load is printed and not rethrown, so the class still initializes and the first
    	// native call then throws UnsatisfiedLinkError.
    	try
    	{
    		System.loadLibrary("mb4j_rt");
    	}
    	catch (Exception e)
    	{
    		
    	}
    	catch (Throwable e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Every native method takes the package handle first, and all state lives on the native side
     * behind it.
     */
    private native static byte[] mpnew();    
    private native static void mpfree(byte[] p2ep);

    public native static void mpclr(byte[] p2ep);

    private native static byte[] pack(byte[] p2ep);        
    private native static int unpack(byte[] p2ep, byte[] data);
    private native static byte[] parse(byte[] p2ep, byte[] xmlpkg);
    
    private native static void print(byte[] p2ep);
    
    private native static int addShort(byte[] p2ep, byte[] group, byte[] fld_name, short val);  
    private native static int addInt(byte[] p2ep, byte[] group, byte[] fld_name, int val);  
    private native static int addLong(byte[] p2ep, byte[] group, byte[] fld_name, long val);  
    private native static int addDouble(byte[] p2ep, byte[] group, byte[] fld_name, double val);  
    private native static int addString(byte[] p2ep, byte[] group, byte[] fld_name, byte[] val);
    private native static int addFile(byte[] p2ep, byte[] val);
    
    private native static short getShort(byte[] p2ep, byte[] group, byte[] fld_name);
    private native static int getInt(byte[] p2ep, byte[] group, byte[] fld_name);	
    private native static long getLong(byte[] p2ep, byte[] group, byte[] fld_name);
    private native static double getDouble(byte[] p2ep, byte[] group, byte[] fld_name);
    private native static byte[] getString(byte[] p2ep, byte[] group, byte[] fld_name);
    
    private native static int getFileNum(byte[] p2ep);
    private native static byte[] getFile(byte[] p2ep, int fh);
    
    private native static int getFldNum(byte[] p2ep);
    private native static byte[] getFldKey(byte[] p2ep, int fh);
    
    /**
     * Opaque native package handle, passed unchanged to every native call and exposed through
     * getHandle.
     */
    private byte[] p2ep;
    /**
     * True only while this instance owns an allocated handle; it gates every call to mpfree.
     */
    private boolean NeedFree;
        
    public CMyPkg()
    {        
        this.p2ep = CMyPkg.mpnew();
        NeedFree = true;
    }
    
    /**
     * Wraps a handle without taking ownership, for example one from another instance's getHandle,
     * so freeing stays with whoever allocated it.
     */
    public CMyPkg(byte[] p2ep)
    {
        this.p2ep = p2ep;
        this.NeedFree = false;
    }    
    
    protected void finalize() throws Throwable
    {
    	// The flag makes finalize skip the free when freeMem already ran or the handle is
    	// borrowed.
    	if (NeedFree)
    	{
    		mpfree(p2ep);
    		NeedFree = false;
    	}
    	super.finalize();
    }
    
    public byte[] getHandle()
    {
    	return p2ep;
    }
    
    public void freeMem()
    {
    	// Clearing the flag makes a second freeMem or a later finalize do nothing, so mpfree runs
    	// at most once per owned handle.
    	if (NeedFree)
    	{
    		mpfree(p2ep);
    		NeedFree = false;    		
    	}
    }
    
    /**
     * Empties the package contents through mpclr but keeps the handle allocated, unlike freeMem.
     */
    public void clear()
    {
    	CMyPkg.mpclr(p2ep);
    }
    
    public int addShort(String fld_name, short val)
    {
        // Fields added without a group go into "DEFAULT", which is also the only group that
        // getFields reports.
        return addShort(fld_name, val, "DEFAULT");
    }    
    
    public int addShort(String fld_name, short val, String group)
    {
        return CMyPkg.addShort(p2ep, group.getBytes(), fld_name.getBytes(), val);
    }

    public int addInt(String fld_name, int val)
    {
        return addInt(fld_name, val, "DEFAULT");
    }    
    
    public int addInt(String fld_name, int val, String group)
    {
        return CMyPkg.addInt(p2ep, group.getBytes(), fld_name.getBytes(), val);
    }
    
    public int addLong(String fld_name, long val)
    {
        return addLong(fld_name, val, "DEFAULT");
    }    
    
    public int addLong(String fld_name, long val, String group)
    {
        return CMyPkg.addLong(p2ep, group.getBytes(), fld_name.getBytes(), val);
    }    

    public int addDouble(String fld_name, double val)
    {
        return addDouble(fld_name, val, "DEFAULT");
    }    
    
    public int addDouble(String fld_name, double val, String group)
    {
        return CMyPkg.addDouble(p2ep, group.getBytes(), fld_name.getBytes(), val);
    }    
    
    public int addString(String fld_name, String val)
    {
        return addString(fld_name, val, "DEFAULT");
    }    
    
    public int addString(String fld_name, String val, String group)
    {
        // A null name, group or value throws NullPointerException in getBytes before native code
        // is reached; the int result comes straight from native.
        return CMyPkg.addString(p2ep, group.getBytes(), fld_name.getBytes(), val.getBytes());
    }    
    
    public int addFile(String fileName)
    {
        // Files are attached to the package as a whole, with no group or field name, and are read
        // back through getFiles.
        return CMyPkg.addFile(p2ep, fileName.getBytes());
    }    
    
    public short getShort(String fld_name)
    {
    	return getShort(fld_name, "DEFAULT");
    }
    
    public short getShort(String fld_name, String group)
    {
        return CMyPkg.getShort(p2ep, group.getBytes(), fld_name.getBytes());
    }
    
    public int getInt(String fld_name)
    {
    	return getInt(fld_name, "DEFAULT");
    }
    
    public int getInt(String fld_name, String group)
    {
        return CMyPkg.getInt(p2ep, group.getBytes(), fld_name.getBytes());
    }
    
    /**
     * Unlike the other getters, long values have no overload that defaults the group.
     */
    public long getLong(String fld_name, String group) 
    {
	return CMyPkg.getLong(p2ep, group.getBytes(), fld_name.getBytes());
    }

    public double getDouble(String fld_name)
    {
    	return getDouble(fld_name, "DEFAULT");
    }
    
    public double getDouble(String fld_name, String group)
    {
        return CMyPkg.getDouble(p2ep, group.getBytes(), fld_name.getBytes());
    }

    public String getString(String fld_name)
    {
    	return getString(fld_name, "DEFAULT");
    }
    
    public String getString(String fld_name, String group)
    {
        // Native bytes are decoded with the default charset, matching how addString encoded them.
        return new String(CMyPkg.getString(p2ep, group.getBytes(), fld_name.getBytes()));
    }    
    
    public Vector getFiles()
    {
        Vector res = new Vector();
        // The file count is re-read from native code on each iteration, and names are added in
        // index order from 0.
        for (int i = 0; i < CMyPkg.getFileNum(p2ep); i++)
        {
            res.add(new String(CMyPkg.getFile(p2ep, i)));
        }
        return res;
    }    
    
    public void print()
    {
    	CMyPkg.print(p2ep);
    }
    
    public String pack()
    {
        // The packed form is returned as a String decoded with the default charset, so unpack
        // re-encodes it with the same charset.
        return new String(CMyPkg.pack(p2ep));
    }
    
    public int unpack(String data)
    {
        return CMyPkg.unpack(p2ep, data.getBytes());
    }
    
    public String parse(String xmldata)
    {
        // Returns the native result decoded as text; the package handle is passed as well, so
        // parsing works on this package.
        return new String(CMyPkg.parse(p2ep, xmldata.getBytes()));
    }
    
    public Collection getFields()
    {
        // Each element is a String[2] holding the group and then the field name.
        Collection res = new ArrayList();
        
        int num = getFldNum(p2ep);
        for (int i = 0; i < num; i++)
        {
            String key = new String(getFldKey(p2ep, i));
            
            // Keys have the form group.name and are split at the first dot, so "DEFAULT.a.b" gives
            // group "DEFAULT" and name "a.b". A key with no dot gives p = -1, and substring then
            // throws StringIndexOutOfBoundsException.
            int p = key.indexOf(".");
            String group = key.substring(0, p);
            
            // Fields in groups other than "DEFAULT" are skipped.
            if (group.equals("DEFAULT"))
            {
                String fld_name = key.substring(p + 1);
                String [] info = new String[2];
                info[0] = group;
                info[1] = fld_name;
                res.add(info);
            }
        }
        
        return res;
    }
}
