/*
 * Moves per-call audio channel statistics through a Parcel and turns them into the API's
 * StatisticsData. The public constructor snapshots a native ChannelStatistics, writeToParcel
 * flattens every field, and CREATOR rebuilds an instance through readFromParcel. The receiving
 * side then calls getStatisticsItem to get a plain data object. Writing and reading must keep the
 * same order and types: twelve ints, the codec string, the float MOS, one int, the long timestamp,
 * then three more ints.
 */
package net.obvovan.clear2voip.service;

import android.os.Parcel;
import android.os.Parcelable;

import net.obvovan.clear2voip.api.models.StatisticsData;
import net.obvovan.clear2voip.nativeif.jniif.ChannelStatistics;

public class StatisticsParcel implements Parcelable {

    int averageJitterMs, maxJitterMs, discardedPackets, fractionLost,
            comulativeLost, extendedMax, jitterSamples, rttMs, bytesSent, packetsSent,
            bytesReceived, packetsReceived, remoteFractionLoss, audioBitRate;
    float MOS;
    String codecName;
    long last_SR_timestamp;
    int seconds;
    int result;

    protected StatisticsParcel(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Several getters are narrowed with an int cast, so their values are cut down to fit the int
     * field. The result field is not set here and stays 0 unless it is read from a parcel.
     */
    public StatisticsParcel(ChannelStatistics statistics) {
        averageJitterMs = (int)statistics.getAverageJitterMs();
        maxJitterMs = (int)statistics.getMaxJitterMs();
        discardedPackets = (int)statistics.getDiscardedPackets();
        fractionLost = statistics.getFractionLost();
        comulativeLost = (int)statistics.getCumulativeLost();
        extendedMax = (int)statistics.getExtendedMax();
        jitterSamples = (int)statistics.getJitterSamples();
        rttMs = statistics.getRttMs();
        bytesSent = statistics.getBytesSent();
        packetsSent = statistics.getPacketsSent();
        bytesReceived = statistics.getBytesReceived();
        packetsReceived = statistics.getPacketsReceived();
        codecName = statistics.getCodecName();
        MOS = statistics.getMOS();
        remoteFractionLoss = statistics.getRemoteFractionLoss();
        // The SR timestamp is the only long, so it is written and read with writeLong and
        // readLong.
        last_SR_timestamp = statistics.getLast_SR_timestamp();
        audioBitRate = statistics.getAudioBitRate();
        seconds = statistics.getSeconds();
    }

    /**
     * Mirrors writeToParcel step by step. Reading out of order shifts every later value; for
     * example, swapping the string and float reads would misread MOS and every field after it.
     */
    private void readFromParcel(Parcel in) {
        averageJitterMs = in.readInt();
        maxJitterMs = in.readInt();
        discardedPackets = in.readInt();
        fractionLost = in.readInt();
        comulativeLost = in.readInt();
        extendedMax = in.readInt();
        jitterSamples = in.readInt();
        rttMs = in.readInt();
        bytesSent = in.readInt();
        packetsSent = in.readInt();
        bytesReceived = in.readInt();
        packetsReceived = in.readInt();
        codecName = in.readString();
        MOS = in.readFloat();
        remoteFractionLoss = in.readInt();
        last_SR_timestamp = in.readLong();
        audioBitRate = in.readInt();
        seconds = in.readInt();
        result = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds a new StatisticsData from the current fields on each call, so callers can change it
     * without touching this parcel. The seconds field becomes duration.
     */
    public StatisticsData getStatisticsItem() {
        StatisticsData stats = new StatisticsData();

        stats.averageJitterMs = averageJitterMs;
        stats.maxJitterMs = maxJitterMs;
        stats.discardedPackets = discardedPackets;
        stats.fractionLost = fractionLost;
        stats.comulativeLost = comulativeLost;
        stats.extendedMax = extendedMax;
        stats.jitterSamples = jitterSamples;
        stats.rttMs = rttMs;
        stats.bytesSent = bytesSent;
        stats.packetsSent = packetsSent;
        stats.bytesReceived = bytesReceived;
        stats.packetsReceived = packetsReceived;
        stats.codecName = codecName;
        stats.MOS = MOS;
        stats.remoteFractionLoss = remoteFractionLoss;
        stats.last_SR_timestamp = last_SR_timestamp;
        stats.audioBitRate = audioBitRate;
        stats.duration = seconds;
        stats.result = result;

        return stats;
    }

    /**
     * The flags argument is not used. result is written last, so it is the final int that
     * readFromParcel consumes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(averageJitterMs);
        dest.writeInt(maxJitterMs);
        dest.writeInt(discardedPackets);
        dest.writeInt(fractionLost);
        dest.writeInt(comulativeLost);
        dest.writeInt(extendedMax);
        dest.writeInt(jitterSamples);
        dest.writeInt(rttMs);
        dest.writeInt(bytesSent);
        dest.writeInt(packetsSent);
        dest.writeInt(bytesReceived);
        dest.writeInt(packetsReceived);
        dest.writeString(codecName);
        dest.writeFloat(MOS);
        dest.writeInt(remoteFractionLoss);
        dest.writeLong(last_SR_timestamp);
        dest.writeInt(audioBitRate);
        dest.writeInt(seconds);
        dest.writeInt(result);
    }

    /**
     * Parcelable looks up this public static field by name to recreate instances on the receiving
     * side.
     */
    public static final Creator<StatisticsParcel> CREATOR = new Creator<StatisticsParcel>() {
        @Override
        public StatisticsParcel createFromParcel(Parcel in) {
            return new StatisticsParcel(in);
        }

        @Override
        public StatisticsParcel[] newArray(int size) {
            return new StatisticsParcel[size];
        }
    };
}
