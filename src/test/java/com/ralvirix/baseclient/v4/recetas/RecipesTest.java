/*
 * Drives the recipes section end to end against the stub server, using AppTest's startMain, shown,
 * waitFor and row helpers. The first test goes from the home grid to a section list, then search,
 * then the detail and its web tab. It turns the favourite on and off through shared preferences
 * and the static favourites array. It then checks that a recipe whose answer lands after a back
 * press leaves the earlier detail on screen. The second test sends a live recipe card over the
 * socket, follows it into the detail's videos tab, and opens a live detail by path. Every list
 * read goes through rows, so each check also waits for the HTTP answer that fills that list.
 */
package com.ralvirix.baseclient.v4.recetas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.youtube.ShowYoutubeListFragment;
import com.ralvirix.fpt.AppTest;
import com.ralvirix.fpt.MainActivity;
import com.ralvirix.fpt.R;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

/** Recipes: the recipes menu entry points RECETAS_URL at the server's cocineros/mobile.php. */
public class RecipesTest extends AppTest {

    /** The list once it holds n rows. */
    static AdapterView<?> rows(final View screen, final int id, final int n) throws Exception {
        // Polls until the adapter is set and its count is exactly n, so a list that grows past n
        // never matches and waitFor fails after its 15 s limit.
        final AdapterView<?> list = (AdapterView<?>) screen.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        return list;
    }

    @Test
    public void homeSectionSearchDetailAndFavourites() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        // The fully qualified name is needed because this is the base client's MainActivity, not
        // the fpt one imported above; the constant must be the stub server's base URL plus
        // cocineros/mobile.php.
        assertEquals(server.baseUrl() + "cocineros/mobile.php", com.ralvirix.baseclient.v4.MainActivity.RECETAS_URL);

        main.showSection("recipes");
        final View home = shown(main, ShowFragmentRecetasPager.class);
        // The home screen is a pager of two pages.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.recetas_pager)).getAdapter().getCount());
        // The grid sits inside a pager page that is built later, so wait until find's depth-first
        // search reaches any GridView.
        waitFor(() -> find(home, GridView.class, 0) != null);
        AdapterView<?> tiles = rows(find(home, GridView.class, 0), R.id.recetas_grid, 2);
        assertEquals("Postres", text(row(tiles, 1), R.id.receta_text));
        // row() builds the view through the adapter outside the list, so this tap reaches only a
        // listener the adapter put on the row, not the list's item click.
        row(tiles, 0).performClick();

        View section = shown(main, ShowFragmentSeccionRecetas.class);
        AdapterView<?> list = rows(section, R.id.recetas_list, 2);
        assertEquals("Empanadas saltenas", text(row(list, 0), R.id.recetas_seccion_title));
        assertEquals("5x", text(row(list, 0), R.id.recetas_clasificacion));

        // A true return means the activity handled the query, and the test expects it to open the
        // search fragment with "Busqueda de " plus the query as title.
        assertTrue(main.onQueryTextSubmit("flan"));
        View found = shown(main, ShowFragmentRecetasSearch.class);
        assertEquals("Busqueda de flan", main.getSupportActionBar().getTitle().toString());
        row(rows(found, R.id.recetas_list, 1), 0).performClick();

        final View detail = shown(main, ShowFragmentRecetaDetalle.class);
        assertEquals("Flan de vainilla", text(detail, R.id.receta_title));
        ViewPager tabs = (ViewPager) detail.findViewById(R.id.receta_detalle_viewpager);
        // Waits for both the tab adapter and the first WebView under the pager, since tab pages
        // are created after the recipe answer.
        waitFor(() -> tabs.getAdapter() != null && find(tabs, WebView.class, 0) != null);
        // The ingredients reach the web tab through loadDataWithBaseURL, joined by <br>.
        assertTrue(shadowOf(find(tabs, WebView.class, 0)).getLastLoadDataWithBaseURL().data.contains("leche<br>huevos"));

        TextView favourite = (TextView) detail.findViewById(R.id.receta_add_favorite);
        assertEquals("Agregar a favoritos", favourite.getText().toString());
        favourite.performClick();
        assertEquals("Quitar de favoritos", favourite.getText().toString());
        // Favourites are kept as a JSON string under the current atcode's prefs, key
        // favorite_recipes, so the quoted id "r3" is searched for.
        assertTrue(Utilities.loadStringFromSharedPrefs(main, AtcodeManager.currentAtcode, "favorite_recipes").contains("\"r3\""));

        main.showSection("recipes?seccion=favoritas");
        View favourites = shown(main, ShowFragmentSeccionRecetas.class);
        assertEquals("Mis Favoritas", main.getSupportActionBar().getTitle().toString());
        row(rows(favourites, R.id.recetas_list, 1), 0).performClick();
        View again = shown(main, ShowFragmentRecetaDetalle.class);
        assertEquals("Quitar de favoritos", text(again, R.id.receta_add_favorite));
        again.findViewById(R.id.receta_add_favorite).performClick();   // and off again
        // The array is static, so it outlives the detail fragment and shows that the second tap
        // removed r3.
        assertEquals(0, RecetasFavoritesManager.favoriteRecipesArray.length());

        // back before the recipe arrives: its answer finds the detail gone
        main.showSection("recipes?menu=recetas&id=r2");
        // Commits the r2 detail now, so the back press pops it instead of racing a pending
        // transaction.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        // Reads the HTTP client's private static executor and waits until it is idle, so r2's
        // answer has been handled before the check.
        Field pool = AsyncHttpClientIamat.class.getDeclaredField("EXECUTOR");
        pool.setAccessible(true);
        final ThreadPoolExecutor http = (ThreadPoolExecutor) pool.get(null);
        waitFor(() -> http.getActiveCount() == 0 && http.getQueue().isEmpty());
        // Runs the callbacks that the HTTP threads posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Flan de vainilla", text(shown(main, ShowFragmentRecetaDetalle.class), R.id.receta_title));
    }

    @Test
    public void liveRecipeCardShowsTheRecipeAndOpensItsDetailWithVideos() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        server.broadcast("sh_card", "{\"historyId\":\"rc1\",\"type\":\"recipe\",\"path\":\"recipes?menu=recetas&id=r1\"}");
        // Waits for the newest live page to be the live recipe card with a non-empty title, which
        // means the recipe answer has arrived.
        Fragment card = newestLivePage(main, ShowFragmentRecetaDetalleVivo.class, p -> text(p.getView(), R.id.receta_title).length() > 0);
        assertEquals("EMPANADAS SALTENAS", text(card.getView(), R.id.receta_title));
        // The live card shows the title and the rating in capitals, while the detail shows them as
        // stored.
        assertEquals("5X", text(card.getView(), R.id.receta_calificacion));
        card.getView().findViewById(R.id.receta_vivo_container).performClick();

        View detail = shown(main, ShowFragmentRecetaDetalle.class);
        assertEquals("Empanadas saltenas", text(detail, R.id.receta_title));
        final ViewPager tabs = (ViewPager) detail.findViewById(R.id.receta_detalle_viewpager);
        // the detail builds its tabs again when the fresh recipe arrives: go back to the videos tab until it lists
        waitFor(() -> {
            // pagerPage is called again on each poll because the tabs are rebuilt; the type
            // assertion fails at once instead of timing out.
            Fragment videos = pagerPage(tabs, 2);
            assertTrue(videos instanceof ShowYoutubeListFragment);
            return videos.getView() != null && ((ListView) videos.getView().findViewById(R.id.youtube_listview)).getAdapter() != null
                    && ((ListView) videos.getView().findViewById(R.id.youtube_listview)).getAdapter().getCount() == 1;
        });

        // The recipesvivo path opens the live detail by id directly in the content frame.
        main.showSection("recipesvivo?menu=recetas&id=r2");
        final View vivo = shown(main, ShowFragmentRecetaDetalleVivo.class);
        waitFor(() -> text(vivo, R.id.receta_title).equals("PIZZA CASERA"));
    }
}
