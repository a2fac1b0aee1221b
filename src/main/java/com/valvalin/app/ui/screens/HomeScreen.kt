/*
 * Builds the home screen as one vertically scrolling column: a greeting card, a "Quick actions"
 * header, a two-column grid of navigation cards and a full-width card linking to the website. The
 * screen holds no state of its own; every tap is handed back through onNavigate with a
 * TiernanDestination, so the caller decides how navigation happens. HeroCard and QuickActionCard
 * are private pieces that only lay out what HomeScreen passes them. The greeting joins the first
 * name taken from the profile with a phrase picked from the current hour.
 */
package com.valvalin.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valvalin.app.R
import com.valvalin.app.models.UserProfile
import com.valvalin.app.ui.navigation.TiernanDestination
import com.valvalin.app.ui.theme.Nordic800
import com.valvalin.app.ui.theme.Nordic950
import com.valvalin.app.ui.theme.RuneCyan
import com.valvalin.app.ui.theme.RuneEmerald
import com.valvalin.app.ui.theme.RuneCrimson
import com.valvalin.app.ui.theme.RuneGold
import java.util.Calendar

/**
 * Home: a personalised greeting built from the user's display name,
 * a hero card that invites the user to talk to Tiernan, and quick actions for
 * every major tool.
 */
@Composable
fun HomeScreen(
    user: UserProfile,
    onNavigate: (TiernanDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    val firstName = firstNameOf(user.displayName)

    // verticalScroll comes before padding, so the 16dp inset sits inside the scrolling content and
    // scrolls with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // HOUR_OF_DAY runs from 0 to 23 in the device's default time zone, for example 14 at 2 pm.
        // It is read during composition, so the greeting changes only when this composable
        // recomposes.
        val greeting = greetingForHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        // The Talk button goes to Chat, the same destination as the first quick action, which
        // gives two ways into chat.
        HeroCard(
            greeting = "$greeting, $firstName",
            onTalk = { onNavigate(TiernanDestination.Chat) },
        )

        SectionHeader(title = "Quick actions", subtitle = "Jump straight into Tiernan's tools")

        // The order of this list sets the grid: Chat and Website fill the top row, and Device and
        // Account fill the bottom row.
        val actions = listOf(
            QuickAction(TiernanDestination.Chat, RuneCyan),
            QuickAction(TiernanDestination.Website, RuneGold),
            QuickAction(TiernanDestination.Device, RuneEmerald),
            QuickAction(TiernanDestination.Account, RuneCrimson),
        )

        // chunked(2) splits the four actions into two rows of two. With an odd count, the last row
        // would hold one card, and its weight would stretch it across the full width.
        actions.chunked(2).forEach { rowActions ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each card has weight 1f inside the Row, so the cards in a row share its width
                // equally after the 12dp gap.
                rowActions.forEach { action ->
                    QuickActionCard(
                        action = action,
                        onClick = { onNavigate(action.destination) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        // This card also goes to Website, repeating the second quick action as a wider, labelled
        // link.
        RuneCard(
            modifier = Modifier.fillMaxWidth(),
            color = RuneGold,
            onClick = { onNavigate(TiernanDestination.Website) },
        ) {
            Text(
                text = "See your Tiernan website",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = RuneGold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Open the web version of Tiernan's site",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun HeroCard(greeting: String, onTalk: () -> Unit) {
    // clip comes before background, so the gradient follows the rounded corners. padding comes
    // after it, so the gradient reaches the card's edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.linearGradient(listOf(Color(0xFF083344), Nordic800, Nordic950)),
            )
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The logo has a null contentDescription, so accessibility services treat it as
            // decoration.
            Image(
                painter = painterResource(id = R.drawable.tiernan_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(14.dp)),
            )
            Spacer(Modifier.width(14.dp))
            // The weight lets the text column take only the width left beside the logo and spacer,
            // so a long greeting is cut off with an ellipsis instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = greeting,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                // This label is fixed text and does not depend on any state.
                StatusPill(label = "Tiernan 4.0 online")
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            text = "Your loyal, proactive AI companion. Ask questions, get things done, and hear Tiernan answer out loud.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onTalk,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Talk to Tiernan") }
    }
}

@Composable
private fun QuickActionCard(
    action: QuickAction,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The fixed 132dp height keeps cards in the same row the same size, whatever the length of
    // their titles and subtitles.
    RuneCard(
        modifier = modifier.height(132.dp),
        color = action.tint,
        onClick = onClick,
    ) {
        IconBadge(icon = action.destination.icon, tint = action.tint)
        // The weighted spacer takes up whatever room the badge and the two single-line texts leave
        // inside the fixed-height card.
        Spacer(Modifier.weight(1f))
        Text(
            text = action.destination.title,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = action.destination.subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
