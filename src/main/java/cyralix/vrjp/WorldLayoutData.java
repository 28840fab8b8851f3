package cyralix.vrjp;

/**
 * The vertex data of the sky box and of the table's cloth.
 */
public final class WorldLayoutData
{
    /**
     * The two triangles of a square face, as corners in the face's two other axes.
     */
    private static final float[][] FACE_CORNERS = { {-1, -1}, {1, -1}, {1, 1}, {-1, -1}, {1, 1}, {-1, 1} };

    /** The sky box: a cube from -1 to 1, 6 faces of 2 triangles, x, y, z per vertex. */
    public static final float[] CUBE_COORDS = new float[36 * 3];
    public static final float[] CUBE_NORMALS = new float[36 * 3];
    public static final float[] CUBE_COLORS = new float[36 * 4];
    public static final float[] CUBE_FOUND_COLORS = new float[36 * 4];
    /** The direction into the cube map at each vertex of the sky box. */
    public static final float[] cubeTextureCoordinateData = new float[36 * 3];

    /** The cloth: 2 x 2 quads of 2 triangles at y 0, covering x from -20 to 20 and z from -40 to 40. */
    public static final float[] FLOOR_COORDS = new float[24 * 3];
    public static final float[] FLOOR_NORMALS = new float[24 * 3];
    public static final float[] FLOOR_COLORS = new float[24 * 4];

    static
    {
        int v = 0;
        for (int axis = 0; axis < 3; ++axis)
        {
            for (int side = 1; side >= -1; side -= 2)
            {
                for (float[] corner : FACE_CORNERS)
                {
                    CUBE_COORDS[v*3 + axis] = side;
                    CUBE_COORDS[v*3 + (axis+1)%3] = corner[0];
                    CUBE_COORDS[v*3 + (axis+2)%3] = corner[1];
                    // The faces are seen from inside, so the normals point inward.
                    CUBE_NORMALS[v*3 + axis] = -side;
                    setColor (CUBE_COLORS, v, 1.0f, 1.0f, 1.0f);
                    setColor (CUBE_FOUND_COLORS, v, 1.0f, 0.6523f, 0.0f);
                    ++v;
                }
            }
        }
        // The cube is centred on the origin, so each vertex is its own direction into the map.
        System.arraycopy (CUBE_COORDS, 0, cubeTextureCoordinateData, 0, CUBE_COORDS.length);

        v = 0;
        for (int x = -20; x < 20; x += 20)
        {
            for (int z = -40; z < 40; z += 40)
            {
                for (float[] corner : FACE_CORNERS)
                {
                    FLOOR_COORDS[v*3] = x + 10 * (corner[0] + 1);
                    FLOOR_COORDS[v*3 + 2] = z + 20 * (corner[1] + 1);
                    FLOOR_NORMALS[v*3 + 1] = 1.0f;
                    setColor (FLOOR_COLORS, v, 0.0f, 0.4296f, 0.2f);
                    ++v;
                }
            }
        }
    }

    private static void setColor (float[] colors, int vertex, float red, float green, float blue)
    {
        colors[vertex*4] = red;
        colors[vertex*4 + 1] = green;
        colors[vertex*4 + 2] = blue;
        colors[vertex*4 + 3] = 1.0f;
    }
}
