// Stand-in for androidx.work: what WorkManager hands a worker; here, its input data.
package androidx.work;

public class WorkerParameters {
    final Data inputData;

    public WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
