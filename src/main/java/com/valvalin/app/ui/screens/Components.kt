/*
 * Small building blocks shared by the screens: a section header, a tinted tappable card, a tinted
 * icon badge and a status pill.
 */
package com.valvalin.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valvalin.app.ui.theme.RuneEmerald

/**
 * A bold titleMedium line over a bodySmall subtitle in the muted onSurfaceVariant colour; both
 * strings are required.
 */
@Composable
fun SectionHeader(title: String, subtitle: String) {
    Column {
        Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A card on the surface container with a border in [color]; the content fills the card's height. */
@Composable
fun RuneCard(
    modifier: Modifier = Modifier,
    color: Color,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card always takes onClick, so callers that want no action pass an empty lambda. The
    // border colour is copied with alpha 0.5, replacing whatever alpha the given colour had.
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        border = BorderStroke(1.dp, color.copy(alpha = 0.5f)),
    ) {
        // fillMaxSize lets the content stretch to a size the caller gives the card, inside a 16 dp
        // inset.
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), content = content)
    }
}

/**
 * A 40 dp rounded square whose background is the tint at alpha 0.15, with the icon in the full
 * tint.
 */
@Composable
fun IconBadge(icon: ImageVector, tint: Color) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(tint.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative (null description), so the meaning has to come from text beside
        // the badge.
        Icon(imageVector = icon, contentDescription = null, tint = tint)
    }
}

@Composable
fun StatusPill(label: String) {
    // The pill is always emerald whatever the label says. Clipping comes before the background so
    // the colour is pill-shaped, and the padding comes after it so the inset lies inside the
    // colour.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(RuneEmerald.copy(alpha = 0.15f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An 8 dp emerald dot, clipped to a circle, sits before the label.
        Box(Modifier.size(8.dp).clip(CircleShape).background(RuneEmerald))
        Spacer(Modifier.width(6.dp))
        Text(text = label, style = MaterialTheme.typography.labelSmall, color = RuneEmerald)
    }
}
