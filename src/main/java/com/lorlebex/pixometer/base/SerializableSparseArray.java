/*
 * Makes an int-to-Integer SparseArray serializable by writing its contents as one array of
 * two-element key/value arrays. On reading, the pairs are appended back into the array.
 */
package com.lorlebex.pixometer.base;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableSparseArray extends SparseArray<Integer> implements Serializable {
	private static final long serialVersionUID = 824056059663678000L;

	public SerializableSparseArray(int capacity) {
		super(capacity);
	}

	public SerializableSparseArray() {

	}
	
    /**
     * Each slot holds an Object[] of {key, value}, with the key boxed as Integer and in the same
     * order as the array's indices.
     */
    private void writeObject(ObjectOutputStream out) throws IOException{
        //write the object
    	
    	Object[] keysAndValues = new Object[this.size()];

        for (int i = keysAndValues.length-1;i>=0;i--)
        	keysAndValues[i] = new Object[]{this.keyAt(i),this.valueAt(i)};
    	out.writeObject(keysAndValues);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
        //read the object
    	
    	Object[] keysAndValues = (Object[]) in.readObject();
    	
        // SparseArray is not Serializable, so its no-arg constructor has already run and left the
        // array empty. Appending in reverse key order still keeps the keys sorted, because append
        // falls back to put for smaller keys.
        for (int i = keysAndValues.length-1;i>=0;i--){
        	Object[] keyAndValue = (Object[])keysAndValues[i];
        	this.append((int)keyAndValue[0], (int)keyAndValue[1]);
        }
    }
}
