/*
 * Report row for one camera: a copy of a stored Annotation, read back through its parcel format,
 * plus computed fields such as the model name, image path, lens, analysis flags and a
 * configuration summary. These fields start null or false and change only through their setters.
 */
package unnamed;

import android.os.Parcel;

/**
 * One camera row of the project report: the stored camera (everything Annotation holds) plus the
 * fields the report works out from the camera's model and configuration. Those extra fields are
 * never saved.
 */
public class Camera2 extends Annotation {

    /**
     * Computed fields: the parcel copy leaves them at null or false until the setters fill them
     * in.
     */
    private String dallevoName;
    private String cameraImage;
    private String lens;
    private boolean recognition;
    private boolean identification;
    private boolean plateReading;
    private String analysisType;
    private String configDescription;

    /**
     * Copies the stored fields of the camera through Annotation's parcel format. The values that
     * format leaves out (label, style, ...) keep their defaults.
     */
    public Camera2(Annotation camera) {
        // A static helper builds the parcel, because a constructor must call this or super before
        // any other statement.
        this(parcelOf(camera));
    }

    private Camera2(Parcel parcel) {
        // Annotation's Parcel constructor reads the fields back in the order writeToParcel wrote
        // them.
        super(parcel);
        // The parcel goes back to the pool once read; nothing here uses it afterwards.
        parcel.recycle();
    }

    private static Parcel parcelOf(Annotation camera) {
        Parcel parcel = Parcel.obtain();
        camera.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise reading would begin after the data just written.
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * Reference of the camera model, empty when the camera has none.
     */
    public String getDallevoName() {
        return dallevoName;
    }

    public void setDallevoName(String dallevoName) {
        this.dallevoName = dallevoName;
    }

    /**
     * Local path of the model's catalogue image.
     */
    public String getCameraImage() {
        return cameraImage;
    }

    public void setCameraImage(String cameraImage) {
        this.cameraImage = cameraImage;
    }

    /**
     * Built-in lens of the model, null when the camera has no model or the lens is chosen apart.
     */
    public String getLens() {
        return lens;
    }

    public void setLens(String lens) {
        this.lens = lens;
    }

    public boolean isRecognition() {
        return recognition;
    }

    public void setRecognition(boolean recognition) {
        this.recognition = recognition;
    }

    public boolean isIdentification() {
        return identification;
    }

    public void setIdentification(boolean identification) {
        this.identification = identification;
    }

    public boolean isPlateReading() {
        return plateReading;
    }

    public void setPlateReading(boolean plateReading) {
        this.plateReading = plateReading;
    }

    /**
     * Label of the highest analysis level the camera reaches.
     */
    public String getAnalysisType() {
        return analysisType;
    }

    public void setAnalysisType(String analysisType) {
        this.analysisType = analysisType;
    }

    /**
     * Summary of the stream configuration, e.g. "4 MP, 25 ips, 2048 ...", empty without one.
     */
    public String getConfigDescription() {
        return configDescription;
    }

    public void setConfigDescription(String configDescription) {
        this.configDescription = configDescription;
    }
}
