package net.obvovan.clear2voip.api.models;

/**
 * Statistics of one call as handed to the application (filled by StatisticsParcel.getStatisticsItem).
 */
public class StatisticsData {
    public int averageJitterMs, maxJitterMs, discardedPackets, fractionLost,
            comulativeLost, extendedMax, jitterSamples, rttMs, bytesSent, packetsSent,
            bytesReceived, packetsReceived, remoteFractionLoss, audioBitRate;
    public float MOS;
    public String codecName;
    public long last_SR_timestamp;
    public int duration;
    public int result;
}
