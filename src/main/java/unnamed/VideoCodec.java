/*
 * Two codec constants, H264 and H265, with no fields or behavior.
 */
package unnamed;

public enum VideoCodec {

	H264, H265;
}
