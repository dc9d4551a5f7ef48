/*
 * Declares the upload steps, each carrying an integer bit mask, which is 0 when none is given.
 * hasFlag needs every bit of its argument set: UploadingStage (4) has flag 4 but not 1.
 */
package app.share.upload;

public enum UploadStage {

    WaitForAuthentication(1),

    FetchSession(2),

    WaitForMagic(1),

    QueueMagic,

    UploadingMagicStage(1),

    PrepareChunks,

    UploadingStage(1 << 2),

    SendDone(2),

    DoneWasSent,

    FetchGroupSnapshotSession(2),

    PrepareAfterDoneChunks,

    AfterDoneUploadStage(1 << 2),

    DoneGroupSnapshot(2),

    PrepareTagsJson,

    TagsJsonUploadStage(1 << 2),

    ExitWithSuccess,

    ExitWithError,
    ExitWithUserCancel,
    Exit
    ;

    public static UploadStage[] VALUES = UploadStage.values();
    public final int flags;

    UploadStage(int flags) {
        this.flags = flags;
    }

    UploadStage() {
        this.flags = 0;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }
}
