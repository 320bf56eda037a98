/*
 * Java handle on a native channel statistics record. swigCPtr holds the record's address, and each
 * getter or setter passes it to a static native accessor in SipSdkIfJNI. The public constructor
 * allocates the record natively and makes this object its owner. delete frees an owned record at
 * most once, either when called explicitly or from finalize, and then zeroes the pointer. delete
 * can be called early to release native memory without waiting for garbage collection.
 */
package net.obvovan.clear2voip.nativeif.jniif;

public class ChannelStatistics {
  /**
   * Native address of the record; zero means there is none or it has been released.
   */
  private long swigCPtr;
  /**
   * True when this object must free the native record; a wrapper built with cMemoryOwn false
   * leaves freeing to native code.
   */
  protected boolean swigCMemOwn;

  protected ChannelStatistics(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper maps to address 0, so native code receiving it sees no record.
   */
  protected static long getCPtr(ChannelStatistics obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs on garbage collection, so an owned record that was never deleted is still freed; the
   * annotation silences the warning that finalize is deprecated.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and guarded by the zero check, so a second call or a later finalize frees nothing
   * twice; the ownership flag is cleared before the native free.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        SipSdkIfJNI.delete_ChannelStatistics(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public ChannelStatistics() {
    // Allocates the record natively and passes true so this wrapper owns and later frees it.
    this(SipSdkIfJNI.new_ChannelStatistics(), true);
  }

  public String getCodecName(){
	  // Reads and writes go straight to native memory and nothing is cached in Java, so each
	  // getter returns the record's value at call time.
	  return SipSdkIfJNI.ChannelStatistics_codecName_get(swigCPtr, this);
  }

  public void setCodecName(String codecName){
	  SipSdkIfJNI.ChannelStatistics_codecName_set(swigCPtr, this, codecName);
  }

  public float getMOS(){
	  return SipSdkIfJNI.ChannelStatistics_MOS_get(swigCPtr, this);
  }

  public void setMOS(float MOS){
	  SipSdkIfJNI.ChannelStatistics_MOS_set(swigCPtr, this, MOS);
  }

  public int getSeconds(){
	  return SipSdkIfJNI.ChannelStatistics_seconds_get(swigCPtr, this);
  }

  public void setSeconds(int seconds){
	  SipSdkIfJNI.ChannelStatistics_seconds_set(swigCPtr,this,seconds);
  }

  public int getPacketsSent() {
    return SipSdkIfJNI.ChannelStatistics_packetsSent_get(swigCPtr, this);
  }

  public void setPacketsSent(int value) {
    SipSdkIfJNI.ChannelStatistics_packetsSent_set(swigCPtr, this, value);
  }

  public int getPacketsReceived() {
    return SipSdkIfJNI.ChannelStatistics_packetsReceived_get(swigCPtr, this);
  }

  public void setPacketsReceived(int value) {
    SipSdkIfJNI.ChannelStatistics_packetsReceived_set(swigCPtr, this, value);
  }

  public int getBytesSent() {
    return SipSdkIfJNI.ChannelStatistics_bytesSent_get(swigCPtr, this);
  }

  public void setBytesSent(int value) {
    SipSdkIfJNI.ChannelStatistics_bytesSent_set(swigCPtr, this, value);
  }

  public int getBytesReceived() {
    return SipSdkIfJNI.ChannelStatistics_bytesReceived_get(swigCPtr, this);
  }

  public void setBytesReceived(int value) {
    SipSdkIfJNI.ChannelStatistics_bytesReceived_set(swigCPtr, this, value);
  }

  public long getDiscardedPackets() {
    return SipSdkIfJNI.ChannelStatistics_discardedPackets_get(swigCPtr, this);
  }

  public void setDiscardedPackets(long value) {
    SipSdkIfJNI.ChannelStatistics_discardedPackets_set(swigCPtr, this, value);
  }

  public int getFractionLost() {
    return SipSdkIfJNI.ChannelStatistics_fractionLost_get(swigCPtr, this);
  }

  public void setFractionLost(int value) {
    SipSdkIfJNI.ChannelStatistics_fractionLost_set(swigCPtr, this, value);
  }

  public long getCumulativeLost() {
    return SipSdkIfJNI.ChannelStatistics_cumulativeLost_get(swigCPtr, this);
  }

  public void setCumulativeLost(long value) {
    SipSdkIfJNI.ChannelStatistics_cumulativeLost_set(swigCPtr, this, value);
  }

  public long getExtendedMax() {
    return SipSdkIfJNI.ChannelStatistics_extendedMax_get(swigCPtr, this);
  }

  public void setExtendedMax(long value) {
    SipSdkIfJNI.ChannelStatistics_extendedMax_set(swigCPtr, this, value);
  }

  public long getJitterSamples() {
    return SipSdkIfJNI.ChannelStatistics_jitterSamples_get(swigCPtr, this);
  }

  public void setJitterSamples(long value) {
    SipSdkIfJNI.ChannelStatistics_jitterSamples_set(swigCPtr, this, value);
  }

  public int getRttMs() {
    return SipSdkIfJNI.ChannelStatistics_rttMs_get(swigCPtr, this);
  }

  public void setRttMs(int value) {
    SipSdkIfJNI.ChannelStatistics_rttMs_set(swigCPtr, this, value);
  }

  public int getAudioBitRate() {
    return SipSdkIfJNI.ChannelStatistics_audioBitRate_get(swigCPtr, this);
  }

  public void setAudioBitRate(int value) {
	SipSdkIfJNI.ChannelStatistics_audioBitRate_set(swigCPtr, this, value);
  }

  public int getRemoteFractionLoss() {
    return SipSdkIfJNI.ChannelStatistics_remoteFractionLoss_get(swigCPtr, this);
  }

  public void setRemoteFractionLoss(int value) {
    SipSdkIfJNI.ChannelStatistics_remoteFractionLoss_set(swigCPtr, this, value);
  }

  public long getLast_SR_timestamp() {
    return SipSdkIfJNI.ChannelStatistics_last_SR_timestamp_get(swigCPtr, this);
  }

  public void setLast_SR_timestamp(long value) {
    SipSdkIfJNI.ChannelStatistics_last_SR_timestamp_set(swigCPtr, this, value);
  }

  public long getAverageJitterMs() {
    return SipSdkIfJNI.ChannelStatistics_averageJitterMs_get(swigCPtr, this);
  }

  public void setAverageJitterMs(long value) {
    SipSdkIfJNI.ChannelStatistics_averageJitterMs_set(swigCPtr, this, value);
  }

  public long getMaxJitterMs() {
    return SipSdkIfJNI.ChannelStatistics_maxJitterMs_get(swigCPtr, this);
  }

  public void setMaxJitterMs(long value) {
    SipSdkIfJNI.ChannelStatistics_maxJitterMs_set(swigCPtr, this, value);
  }

}
