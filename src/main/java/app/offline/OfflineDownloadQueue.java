/*
 * Acts as a visitor over detailed OOI types and collects the media each one needs for offline use
 * into a first-in, first-out queue. Most handle overloads call queueDetailedImages. That method
 * adds an ImageDownload for each image and, right after it, an AudioDownload when valid audio is
 * attached. Facility also queues a DocumentDownload for each document with a non-empty URL, while
 * a bare Document or Image queues nothing. The queue and primaryDownload are never cleared here,
 * so visiting several objects with one instance appends to the same queue. Callers read the
 * results through getQueue and getPrimaryDownload afterwards.
 */
package app.offline;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.MountainLift;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Product;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SkiRun;
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack;
import com.zendelix.showcase.offline.AudioDownload;
import com.zendelix.showcase.offline.DocumentDownload;
import com.zendelix.showcase.offline.ImageDownload;
import com.zendelix.showcase.offline.OfflineDownload;

import java.util.LinkedList;
import java.util.Queue;

public class OfflineDownloadQueue implements OoiDetailedAction {

    public final OAX oax;
    public final OfflineMapsRepository offlineMapsRepository;

    /**
     * A LinkedList keeps insertion order: an object's images in list order, each image's audio
     * directly after it, then documents for a facility. It is not synchronized, so access from
     * several threads needs outside locking.
     */
    public final Queue<OfflineDownload> downloadQueue;

    /**
     * Stays null until an image marked IS_PRIMARY is queued; if several are marked, the last one
     * visited wins.
     */
    public OfflineDownload primaryDownload;

    public OfflineDownloadQueue(OAX oax, OfflineMapsRepository offlineMapsRepository) {
        this.oax = oax;
        this.offlineMapsRepository = offlineMapsRepository;
        this.downloadQueue = new LinkedList<>();
    }

    //Iterate through list of given images and queue them up for later offline download
    public final void queueDetailedImages(OoiDetailed ooi) {
        // The emptiness check only skips the loop; getImages must not return null, or this line
        // throws.
        if (!ooi.getImages().isEmpty()) {
            for (Image image : ooi.getImages()) {
                // Each download is built with the owning object's id together with the shared oax
                // and repository.
                ImageDownload imageDownload = new ImageDownload(oax, offlineMapsRepository, ooi.getId(), image);
                downloadQueue.add(imageDownload);
                // The primary image is recorded only after it has been queued, so primaryDownload
                // is also an element of the queue until a consumer removes it.
                if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                    primaryDownload = imageDownload;
                }
                // The null check must come first because isValid is called on the same object.
                // Example: three images where only the second has valid audio give Image, Image,
                // Audio, Image.
                if (image.getAudioInfo() != null && image.getAudioInfo().isValid()) {
                    AudioDownload audioDownload = new AudioDownload(oax, offlineMapsRepository, ooi.getId(), image);
                    downloadQueue.add(audioDownload);
                }
            }
        }
    }

    /**
     * Returns the live queue, not a copy, so polling it removes entries from this object's state.
     */
    public Queue<OfflineDownload> getQueue() {
        return downloadQueue;
    }

    public OfflineDownload getPrimaryDownload() {
        return primaryDownload;
    }

    /**
     * A bare Document is ignored; documents are queued only through their owning Facility, which
     * supplies the id.
     */
    @Override
    public void handle(Document doc) {
        // Not used
    }

    /**
     * A bare Image is ignored; images are queued only from an owning object's image list, where
     * they get that object's id.
     */
    @Override
    public void handle(Image image) {
        // Not used
    }

    /**
     * A tour has nothing beyond its images to queue, and the same holds for each of the following
     * types except Facility.
     */
    @Override
    public void handle(Tour tour) {
        queueDetailedImages(tour);
    }

    @Override
    public void handle(Track track) {
        queueDetailedImages(track);
    }

    @Override
    public void handle(Poi ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Webcam ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Gastronomy ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Region ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(AvalancheReport ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(AccessibilityReport ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Comment ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Condition ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Event ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Lodging ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Offer ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Story ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(SkiResort ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Literature ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Basket ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Hut ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(User ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Guide ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(CustomPage ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(LandingPage ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(KnowledgePage ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Organization ooi) {
        queueDetailedImages(ooi);
    }

    /**
     * Images are queued first, so a facility's documents come after all of its images and audio.
     */
    @Override
    public void handle(Facility ooi) {
        queueDetailedImages(ooi);

        if (!ooi.getDocuments().isEmpty()) {
            for (Document document : ooi.getDocuments()) {
                // The null check guards the isEmpty call, and documents with nothing to fetch are
                // skipped. Example: documents with URLs "a", "" and null queue a single
                // DocumentDownload.
                if (document.getUrl() != null && !document.getUrl().isEmpty()) {
                    DocumentDownload documentDownload = new DocumentDownload(oax, offlineMapsRepository, ooi.getId(), document);
                    downloadQueue.add(documentDownload);
                }
            }
        }
    }

    @Override
    public void handle(Task ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(Challenge ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(SocialGroup ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(TeamActivity ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(CrossCountrySkiRun ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(MountainLift ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(SkiRun ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(SledgingTrack ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(SnowShoeingTrack ooi) {
        queueDetailedImages(ooi);
    }

    @Override
    public void handle(WinterHikingTrack ooi) {
        queueDetailedImages(ooi);
    }

    /**
     * Like most types, a product contributes only its images.
     */
    @Override
    public void handle(Product ooi) {
        queueDetailedImages(ooi);
    }
}
