/*
 * Shows a filterable list of books in a RecyclerView, each row with a cover, title, size and a
 * button that either starts DownloadService for the book or opens the downloaded file in
 * PDFViewActivity. onBindViewHolder picks the row's state by checking whether a file named after
 * the last URL segment exists under GermanLibrary in the app's files directory. It stores that
 * state on the holder, and the holder's click handler acts on it. getFilter narrows filteredBooks
 * by a case-insensitive title match against books, and rows always index into filteredBooks.
 */
package library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import models.Book;

import nast.app.germanlibrary.R;
import nast.app.germanlibrary.app.AppController;
import nast.app.germanlibrary.ui.activities.PDFViewActivity;
import nast.app.germanlibrary.utils.DownloadService;

public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookViewHolder> implements Filterable {
    static {
        // Runs once when the class loads, so vector drawables from resources, such as the icons
        // set on the action button, can be inflated through the compat path.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Highest position that has played the entrance animation; starting at -1 lets position 0
     * animate, and rows at or below it appear without animation when scrolled back into view.
     */
    public int lastAnimatedPosition = -1;
    public Context context;
    public List<Book> books;
    /**
     * Rows and item count come from this list; it starts as the same object as books and is
     * replaced by published filter results.
     */
    public List<Book> filteredBooks;
    /**
     * Scratch field shared by every row, reassigned on each bind and on clicks, so it only holds
     * the path computed last.
     */
    public File downloadFile;

    public BookListAdapter(Context context, List<Book> books) {
        this.books = books;
        // Both fields point at one list until a filter publishes, so the first display shows every
        // book.
        this.filteredBooks = books;
        this.context = context;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.book_item, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        // Position indexes filteredBooks, so it refers to the current filtered view, not to books.
        Book book = filteredBooks.get(position);

        holder.bookId = book.getId();
        holder.url = book.getUrl();
        holder.titleView.setText(book.getTitle());
        holder.sizeView.setText(book.getSize());
        // Takes the text after the last slash, e.g. ".../books/grammar.pdf" gives "grammar.pdf";
        // with no slash lastIndexOf is -1, so the whole URL is used.
        holder.fileName = holder.url.substring(holder.url.lastIndexOf("/") + 1);
        downloadFile = new File(context.getFilesDir(), "GermanLibrary/" + holder.fileName);
        // Recomputed from disk on every bind, so notifyItemChanged after a delete refreshes the
        // button to match the file.
        holder.downloaded = downloadFile.exists();

        // Downloaded rows offer View and a delete button; others offer Download and hide delete
        // with GONE, so it takes no space.
        if (holder.downloaded) {
            holder.actionButton.setText(R.string.view);
            holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_view), null, null, null);
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.actionButton.setText(R.string.download);
            holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_download), null, null, null);
            holder.deleteButton.setVisibility(View.GONE);
        }

        // Load cover image
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(book.getImageUrl()))
                .setResizeOptions(new ResizeOptions(120, 150))
                .build();
        // Passing the old controller lets Fresco reuse it when a recycled holder is rebound to
        // another book; the request asks for decoding at 120 by 150 to limit memory.
        holder.coverImage.setController(
                Fresco.newDraweeControllerBuilder()
                        .setOldController(holder.coverImage.getController())
                        .setImageRequest(request)
                        .build());

        // Animate item entrance
        animateEntrance(holder.itemView, position);
    }

    @Override
    public void onViewDetachedFromWindow(BookViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops a scale still running when the row scrolls away, so it is not carried into the
        // view's next binding.
        holder.itemView.clearAnimation();
    }

    public final void animateEntrance(View view, int position) {
        // E.g. after rows 0 to 7 have animated, binding 5 again does nothing, while binding 8
        // animates and moves the marker to 8.
        if (position > lastAnimatedPosition) {
            // Grows from zero to full size on both axes around the view's centre (0.5 relative to
            // itself) over 500 ms.
            ScaleAnimation animation = new ScaleAnimation(
                    0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            animation.setDuration(500);
            view.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return filteredBooks != null ? filteredBooks.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; performFiltering runs on a worker thread and
        // publishResults on the main thread.
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                // The constraint must not be null, since toString is called on it.
                String charString = constraint.toString();
                List<Book> results;

                // An empty constraint restores the full list object itself, not a copy.
                if (charString.isEmpty()) {
                    results = books;
                } else {
                    ArrayList<Book> filteredList = new ArrayList<>();

                    for (Book book : books) {
                        // Case-insensitive substring match, e.g. "gram" matches "Deutsche
                        // Grammatik"; every title must be non-null.
                        if (book.getTitle().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(book);
                        }
                    }

                    // Only publishResults, on the main thread, sets the list that the view binds.
                    results = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // Swapping the list and calling notifyDataSetChanged rebinds every visible row
                // from the new results.
                filteredBooks = (ArrayList<Book>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Inner class, so it reads the adapter's context and writes its downloadFile field.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public TextView sizeView;
        public TextView actionButton;
        public ImageButton deleteButton;
        public SimpleDraweeView coverImage;
        /**
         * These four fields are set on every bind and read by onClick, so a click acts on the book
         * last bound to this holder.
         */
        public String bookId;
        public String url;
        public String fileName;
        public boolean downloaded;

        public BookViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            sizeView = itemView.findViewById(R.id.size);
            actionButton = itemView.findViewById(R.id.action);
            deleteButton = itemView.findViewById(R.id.delete);
            coverImage = itemView.findViewById(R.id.img);

            // One listener serves the row, action and delete views; onClick tells them apart by
            // identity, and a tap on the row body matches neither branch.
            itemView.setOnClickListener(this);
            actionButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == actionButton) {
                if (downloaded) {
                    downloadFile = new File(context.getFilesDir(), "GermanLibrary/" + fileName);
                    Intent intent = new Intent(context, PDFViewActivity.class);
                    // The viewer gets only the file name, not the full path, plus the title text
                    // shown in the row.
                    intent.putExtra("path", fileName);
                    intent.putExtra("title", titleView.getText().toString());
                    context.startActivity(intent);
                    // The cast requires the adapter's context to be an Activity.
                    AppController.getInstance().showInterstitialAd((Activity) context);
                } else {
                    Intent intent = new Intent(context, DownloadService.class);
                    intent.putExtra("url", url);
                    intent.putExtra("name", fileName);
                    // The current adapter position goes along with the URL and file name.
                    intent.putExtra("position", getAdapterPosition());
                    context.startService(intent);
                }
            } else if (v == deleteButton) {
                downloadFile = new File(context.getFilesDir(), "GermanLibrary/" + fileName);
                // Only a successful delete shows the toast and rebinds the row, which then finds
                // the file gone and switches to Download; a failed delete changes nothing.
                if (downloadFile.delete()) {
                    Toast.makeText(context, "تم حذف الكتاب", Toast.LENGTH_SHORT).show();
                    BookListAdapter.this.notifyItemChanged(getAdapterPosition());
                }
            }
        }
    }
}
