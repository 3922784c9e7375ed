/*
 * Describes one drawable pose as parallel per-part arrays (image, frame, transform, offsets), all
 * of length partCount, plus hit boxes, attack boxes and overall bounds.
 */
package unnamed;

public final class Pose
{
	public byte[] imageIndexes;
	public short[] frameIndexes;
	public byte[] transforms;
	public short[] offsetsX;
	public short[] offsetsY;
	public Bounds[] hitBoxes;
	public Bounds[] attackBoxes;
	public Bounds bounds;
	public short partCount;

	public Pose(final short n)
	{
		this.partCount = n;
		this.imageIndexes = new byte[n];
		this.frameIndexes = new short[n];
		this.transforms = new byte[n];
		this.offsetsX = new short[n];
		this.offsetsY = new short[n];
		this.bounds = new Bounds();
	}
}
