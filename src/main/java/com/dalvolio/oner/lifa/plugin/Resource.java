/*
 * Declares seven calls that look up a value by a string and an int and can be made across
 * processes through Binder. The client side calls the interface on Proxy, which writes the
 * interface token, the string and the int into a Parcel and sends it with a transaction code. On
 * the service side, Stub.onTransact checks the token, reads the two arguments in the same order,
 * calls the method a service implements and writes back a no-exception marker and the result. Both
 * sides must agree on DESCRIPTOR, the transaction codes and the order of reads and writes.
 */
package com.dalvolio.oner.lifa.plugin;

public interface Resource extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.dalvolio.oner.lifa.plugin.Resource
{
/**
 * Serves as the interface token written by every Proxy call, checked by each Stub case and
 * returned for INTERFACE_TRANSACTION, so both processes must use the same string.
 */
private static final java.lang.String DESCRIPTOR = "com.dalvolio.oner.lifa.plugin.Resource";
/** Construct the stub at attach it to the interface. */
public Stub()
{
// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds it when
// caller and service share a process.
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.dalvolio.oner.lifa.plugin.Resource interface,
 * generating a proxy if needed.
 */
public static com.dalvolio.oner.lifa.plugin.Resource asInterface(android.os.IBinder obj)
{
if ((obj==null)) {
return null;
}
// In the same process this returns the Stub itself, so calls are direct method calls with no
// parceling; otherwise a Proxy wraps the binder.
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof com.dalvolio.oner.lifa.plugin.Resource))) {
return ((com.dalvolio.oner.lifa.plugin.Resource)iin);
}
return new com.dalvolio.oner.lifa.plugin.Resource.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
/**
 * Returns true for a handled code; each case reads the arguments in exactly the order the matching
 * Proxy method writes them, string first and int second.
 */
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
java.lang.String _result;
switch (code)
{
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_getString:
{
// enforceInterface throws SecurityException when the token at the head of the Parcel is not
// DESCRIPTOR, so a mismatched caller never reaches getString.
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
int _arg1;
_arg1 = data.readInt();
_result = this.getString(_arg0, _arg1);
// The no-exception marker must precede the result, since the Proxy reads it with readException
// before reading the value.
reply.writeNoException();
reply.writeString(_result);
return true;
}
case TRANSACTION_getDimensionPixelOffset:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
int _arg1;
_arg1 = data.readInt();
int _result_1 = this.getDimensionPixelOffset(_arg0, _arg1);
reply.writeNoException();
reply.writeInt(_result_1);
return true;
}
case TRANSACTION_getColor:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
int _arg1;
_arg1 = data.readInt();
int _result_2 = this.getColor(_arg0, _arg1);
reply.writeNoException();
reply.writeInt(_result_2);
return true;
}
case TRANSACTION_getInt:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
int _arg1;
_arg1 = data.readInt();
int _result_3 = this.getInt(_arg0, _arg1);
reply.writeNoException();
reply.writeInt(_result_3);
return true;
}
case TRANSACTION_getFloat:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
int _arg1;
_arg1 = data.readInt();
float _result_4 = this.getFloat(_arg0, _arg1);
reply.writeNoException();
reply.writeFloat(_result_4);
return true;
}
case TRANSACTION_getResourceName:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
int _arg1;
_arg1 = data.readInt();
_result = this.getResourceName(_arg0, _arg1);
reply.writeNoException();
reply.writeString(_result);
return true;
}
case TRANSACTION_translateResourceId:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
int _arg1;
_arg1 = data.readInt();
// The int array is written with its length so the Proxy can rebuild it with createIntArray.
int[] _result_5 = this.translateResourceId(_arg0, _arg1);
reply.writeNoException();
reply.writeIntArray(_result_5);
return true;
}
}
// Unknown codes go to Binder's default handling.
return super.onTransact(code, data, reply, flags);
}
/**
 * Client-side object for a remote Stub. Every method follows the same pattern: obtain two Parcels,
 * write the token and arguments, transact, read the result, and recycle both Parcels in finally,
 * so they go back to the pool even when transact or readException throws.
 */
private static class Proxy implements com.dalvolio.oner.lifa.plugin.Resource
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
@Override public java.lang.String getString(java.lang.String key, int defaultValue) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
java.lang.String _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(key);
_data.writeInt(defaultValue);
// Flag 0 makes this a two-way call that waits for the reply Parcel to be filled.
mRemote.transact(Stub.TRANSACTION_getString, _data, _reply, 0);
// Rethrows an exception the remote side reported instead of reading a result.
_reply.readException();
_result = _reply.readString();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public int getDimensionPixelOffset(java.lang.String i, int i1) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
int _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(i);
_data.writeInt(i1);
mRemote.transact(Stub.TRANSACTION_getDimensionPixelOffset, _data, _reply, 0);
_reply.readException();
_result = _reply.readInt();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public int getColor(java.lang.String i, int i1) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
int _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(i);
_data.writeInt(i1);
mRemote.transact(Stub.TRANSACTION_getColor, _data, _reply, 0);
_reply.readException();
_result = _reply.readInt();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public int getInt(java.lang.String i, int i1) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
int _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(i);
_data.writeInt(i1);
mRemote.transact(Stub.TRANSACTION_getInt, _data, _reply, 0);
_reply.readException();
_result = _reply.readInt();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public float getFloat(java.lang.String i, int i1) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
float _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(i);
_data.writeInt(i1);
mRemote.transact(Stub.TRANSACTION_getFloat, _data, _reply, 0);
_reply.readException();
_result = _reply.readFloat();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public java.lang.String getResourceName(java.lang.String i, int i1) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
java.lang.String _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(i);
_data.writeInt(i1);
mRemote.transact(Stub.TRANSACTION_getResourceName, _data, _reply, 0);
_reply.readException();
_result = _reply.readString();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public int[] translateResourceId(java.lang.String name, int id) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
int[] _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(name);
_data.writeInt(id);
mRemote.transact(Stub.TRANSACTION_translateResourceId, _data, _reply, 0);
_reply.readException();
_result = _reply.createIntArray();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
}
/**
 * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order; Stub's switch and every
 * Proxy method rely on the same numbers, so reordering them breaks calls between builds that
 * differ.
 */
static final int TRANSACTION_getString = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_getDimensionPixelOffset = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
static final int TRANSACTION_getColor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
static final int TRANSACTION_getInt = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
static final int TRANSACTION_getFloat = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
static final int TRANSACTION_getResourceName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
static final int TRANSACTION_translateResourceId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
}
/**
 * Implementations run on the service side when called through Stub, and callers on the client side
 * get RemoteException when the transaction fails.
 */
public java.lang.String getString(java.lang.String i, int i1) throws android.os.RemoteException;
public int getDimensionPixelOffset(java.lang.String i, int i1) throws android.os.RemoteException;
public int getColor(java.lang.String i, int i1) throws android.os.RemoteException;
public int getInt(java.lang.String i, int i1) throws android.os.RemoteException;
public float getFloat(java.lang.String i, int i1) throws android.os.RemoteException;
public java.lang.String getResourceName(java.lang.String i, int i1) throws android.os.RemoteException;
public int[] translateResourceId(java.lang.String name, int id) throws android.os.RemoteException;
}
