package com.lorvivia.MLCInterfaceManager;

import com.lorvivia.MLCServer.MLCAndroidInterface;

import java.util.ArrayList;

/**
 * MLCInterfaceManager
 * 
 */
public class MLCInterfaceManager
{

    /**
     * Lookups rely on MLCAndroidInterface.equals, which compares ports only, so at most one
     * interface per port is kept.
     */
    private ArrayList<MLCAndroidInterface> mlcInterfaces;
    

    public MLCInterfaceManager()
    {
        mlcInterfaces = new ArrayList<MLCAndroidInterface>();
    }


    
    /**
     * Create a instance of the MLCAndroidInterface class.
     * 
     * An existing interface on the same port is closed and replaced.
     * 
     * @param name
     *          server name
     *          
     * @param port
     *          port number, which MLCServer uses to accept an incoming MLCClient connection.
     *          
     * @param timeout
     *          timeout in ms
     */
    public MLCAndroidInterface createInterface(String name, int port, int timeout, int bufferLength)
    {
        MLCAndroidInterface mlcInterface = new MLCAndroidInterface(name, port,timeout,bufferLength);
        // Matches any stored interface with the same port, whatever its name or timeout.
        int index = mlcInterfaces.indexOf(mlcInterface);
        if (index != -1)
        {
            mlcInterfaces.get(index).close();
            mlcInterfaces.remove(index);
        }
        mlcInterfaces.add(mlcInterface);
        return mlcInterface;
    }

    public MLCAndroidInterface getInterface(int port)
    {
        // This probe only supplies a port for equals; constructing it still builds its own
        // MLCServer.
        MLCAndroidInterface mlcInterface = new MLCAndroidInterface("",port,0,0);
        int index = mlcInterfaces.indexOf(mlcInterface);
        if (index != -1)
            return mlcInterfaces.get(index);
        return null;
    }

    public void destroy()
    {
        // Interfaces are closed but stay in the list, so getInterface still returns them
        // afterwards.
        for (int i=0; i<mlcInterfaces.size(); i++)
        {
            mlcInterfaces.get(i).close();
        }
    }
    
 

}
