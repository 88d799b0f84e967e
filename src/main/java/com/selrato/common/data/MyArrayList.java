/*
 * An ArrayList with helpers for boxing primitive arrays, splitting strings into ints, ranged add
 * and remove, and reflection-based lookup by public field. It also offers map, grep and positionIf
 * driven by callbacks, join, and conversion back to primitive arrays. Callbacks receive elements
 * as Object, so implementations must cast.
 */
package com.selrato.common.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.StringUtils;

public class MyArrayList<T> extends ArrayList<T>{
    private static final long serialVersionUID = -6036686638339268444L;

    public static MyArrayList<Byte> getFromByte(byte[] a){
            MyArrayList<Byte> r = new MyArrayList<Byte>();
            for(byte i : a)
                    r.add(i);
            return r;
    }

    public static MyArrayList<Float> getFromFloat(float[] a){
            MyArrayList<Float> r = new MyArrayList<Float>();
            for(float i : a)
                    r.add(i);
            return r;
    }

    public static MyArrayList<Integer> getFromInt(int[] a){
        MyArrayList<Integer> r = new MyArrayList<Integer>();
        // A null array gives an empty list.
        if(a != null)
            for(int i : a)
                r.add(i);
        return r;
    }

    public static MyArrayList<Integer> splitToInt(String text, String sep){
            // StringUtils.split treats sep as a set of separator characters and drops empty
            // tokens, so "1,,2" with "," gives [1,2]. A non-numeric token throws
            // NumberFormatException.
            String[] tok = StringUtils.split(text, sep);
            MyArrayList<Integer> r = new MyArrayList<Integer>();
            for(String i : tok)
                    r.add(Integer.parseInt(i));

            return r;
    }

    public MyArrayList(){
            super();
    }
    public MyArrayList(int size){
            super(size);
    }
    public MyArrayList(T ... list){
            super(Arrays.asList(list));
    }
    public MyArrayList(List<T> list){
            super(list);
    }

    public boolean addAll(T[] arr){
            return addAll(Arrays.asList(arr));
    }

    public boolean addAll(float[] arr){
            // The cast is unchecked: the elements added are Float whatever T is.
            return addAll((Collection<? extends T>) getFromFloat(arr));
    }


    public boolean addPartial(T[] arr, int offset, int length){
            // An out-of-range request returns false and adds nothing. A negative offset reaches
            // subList and throws.
            if(offset + length > arr.length)
                    return false;

            return addAll(Arrays.asList(arr).subList(offset, offset+length));
    }
    public boolean addPartial(List<T> arr, int offset, int length){
            if(offset + length > arr.size())
                    return false;

            return addAll(arr.subList(offset, offset+length));
    }
    public boolean removePartial(int offset, int length){
            if(offset + length > size())
                    return false;

            // The end index is exclusive, e.g. removePartial(1,2) on [a,b,c,d] leaves [a,d].
            removeRange(offset, offset+length);
            return true;
    }

    @Override
    public MyArrayList<T> subList(int start, int end){
            // Returns a new list copied from the range, not a view, so changes to the result do
            // not touch this list.
            return new MyArrayList<T>(super.subList(start, end));
    }

    public T find(String key, Object value) throws IllegalAccessException, NoSuchFieldException{
            T result = null;
            for(T i : this){
                    // getField reaches only public fields, and the first element whose field
                    // equals value wins; null is returned when none match.
                    if(i.getClass().getField(key).get(i).equals(value)){
                            result = i;
                            break;
                    }
            }
            return result;
    }

    public T find(String[] key, Object value) throws IllegalAccessException, NoSuchFieldException{
            T result = null;
            for(T i : this){
                    Object member;
                    if(i == null) continue;

                    member = i;
                    for(String k : key){
                            // Follows the field chain, e.g. {"a","b"} reads element.a.b. A null
                            // link stops the walk, and that element is skipped.
                            member = member.getClass().getField(k).get(member);
                            if(member == null){
                                    break;
                            }
                    }
                    if(member != null && member.equals(value)){
                            result = i;
                            break;
                    }
            }
            return result;
    }


    public <TS> MyArrayList<TS> map(Op<TS> m){
            MyArrayList<TS> result = new MyArrayList<TS>();
            if(m == null)
                    return result;
            ListIterator<T> i = listIterator();
            if(!i.hasNext())
                    return result;

            while(i.hasNext()){
                    result.add(m.Do(i.next()));
            }
            return result;
    }

    public MyArrayList<T> grep(Predicate predicate){
            MyArrayList<T> result = new MyArrayList<T>();
            if(predicate == null)
                    return result;
            int count = 0;
            ListIterator<T> i = listIterator();
            if(!i.hasNext())
                    return result;

            while(i.hasNext()){
                    T value = i.next();
                    // The predicate gets each element with its zero-based index.
                    if(predicate.eval(value , count)){
                            result.add(value);
                    }
                    count++;
            }
            return result;
    }
    public MyArrayList<T> grepNotNull(){
            return grep(new Predicate() { public boolean eval(Object value, int index){ return value != null; };});
    }

    public String join(String separator){
            Iterator<T> i = iterator();
            if(!i.hasNext())
                    return "";
            // String.valueOf and append(Object) turn null elements into "null", e.g. [1,null]
            // joined with "-" gives "1-null".
            StringBuilder r = new StringBuilder(String.valueOf(i.next()));
            while(i.hasNext()){
                    r.append(separator).append(i.next());
            }
            return r.toString();
    }

    @Override
    public String toString(){
            // Prints elements comma-separated inside braces, e.g. "{1,2}".
            return "{"+join(",")+"}";
    }

    /**
     * Returns the index of the first element the predicate accepts, or -1 when none does or the
     * list is empty.
     */
    public int positionIf(Predicate predicate){
            int count = 0;
            if(predicate == null)
                    return -1;
            ListIterator<T> i = listIterator();
            if(!i.hasNext())
                    return -1;
            while(i.hasNext()){
                    if(predicate.eval(i.next() , count)){
                            return count;
                    }
                    count++;
            }
            return -1;
    }

    public byte[] toByteArray(){
            byte[] result = new byte[super.toArray().length];
            for(int i = 0; i < result.length; i++){
                    // Every element must be a Number, else ClassCastException. Values are
                    // narrowed, e.g. 300 becomes 44.
                    result[i] = ((Number)super.toArray()[i]).byteValue();
            }
            return result;
    }
    public float[] toFloatArray(){
            float[] result = new float[super.toArray().length];
            for(int i = 0; i < result.length; i++){
                    result[i] = ((Number)super.toArray()[i]).floatValue();
            }
            return result;
    }
    public int[] toIntArray(){
            int[] result = new int[super.toArray().length];
            for(int i = 0; i < result.length; i++){
                    result[i] = ((Number)super.toArray()[i]).intValue();
            }
            return result;
    }
    public short[] toShortArray(){
            short[] result = new short[super.toArray().length];
            for(int i = 0; i < result.length; i++){
                    result[i] = ((Number)super.toArray()[i]).shortValue();
            }
            return result;
    }

    public T[] toArray(){
            // The array is created as Object[] at runtime, whatever T is.
            return (T[])super.toArray(new Object[0]);
    }

    public interface Op<Ts>{
            Ts Do(Object value);
    }
    public interface Predicate{
            boolean eval(Object value, int index);
    }

    public interface ItemType<Ts>{
            Ts instantiate(int index);
    }
    /**
     * A matching size replaces each element in place; otherwise the list is cleared and refilled,
     * e.g. size 3 adds instantiate(0), (1), (2).
     */
    public void assign(int size, ItemType<T> genarator){
            if(size < size()) subList(size, size()).clear();
            if(size == size()){
                    for(int i = 0; i < size(); i++) set(i, genarator.instantiate(i));
            }else{
                    clear();
                    for(int i = 0; i < size; i++) add(genarator.instantiate(i));
            }
    }
}
