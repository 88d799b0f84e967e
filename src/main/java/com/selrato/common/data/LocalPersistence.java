/*
 * Saves and restores one Java-serialized object per file in the app's private file storage.
 * writeObjectToFile serializes the object and syncs the file descriptor, and it logs IO failures
 * rather than throwing them. readObjectFromFile returns null when the file is missing, unreadable
 * or names an unknown class. Callers must therefore null-check and cast its result.
 */
package com.selrato.common.data;

import android.content.Context;

import com.selrato.common.util.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalPersistence {
    public static void writeObjectToFile(Context context, Object object, String fileName) {
        ObjectOutputStream objectOut = null;
        try {
            FileOutputStream fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(object);
            fileOut.getFD().sync();
        }catch(IOException e){
            LogUtil.e("LocalPersistence", "writeObjectToFile", e);
        }finally{
            // Closing the object stream also closes the underlying file stream, and a failure
            // while closing is ignored.
            if(objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static Object readObjectFromFile(Context context, String fileName) {
        Object object = null;
        ObjectInputStream objectIn = null;
        try {
            // The application context's private files directory is the same one the write uses for
            // this package.
            FileInputStream fileIn = context.getApplicationContext().openFileInput(fileName);
            objectIn = new ObjectInputStream(fileIn);
            object = objectIn.readObject();
        }catch(FileNotFoundException e){
            LogUtil.w("LocalPersistence", "readObjectFromFile: file not found", e);
        }catch(IOException e){
            LogUtil.e("LocalPersistence", "readObjectFromFile", e);
        }catch(ClassNotFoundException e) {
            LogUtil.e("LocalPersistence", "readObjectFromFile", e);
        }finally{
            if(objectIn != null) {
                try {
                    objectIn.close();
                } catch (IOException e) {
                }
            }
        }
        return (object);
    }
}
