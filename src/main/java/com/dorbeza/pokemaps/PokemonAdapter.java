/*
 * Feeds a RecyclerView from a list of Pokemon, one pokemon_row per entry showing its image and
 * title. A tap on a row becomes a callback with that row's adapter position. The list given to the
 * constructor is read on every bind and count. The listener is optional and can be set at any
 * time.
 */
package com.dorbeza.pokemaps;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.pokemaps.util.Pokemon;

import java.util.List;

/**
 * Rows of the submit screens' pokemon list: the image and the name. A tap on a row reports its
 * position to the listener.
 */
public class PokemonAdapter extends RecyclerView.Adapter<PokemonAdapter.MyViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<Pokemon> pokemonList;
    private OnItemClickListener mItemClickListener;

    public PokemonAdapter(List<Pokemon> pokemonList) {
        this.pokemonList = pokemonList;
    }

    public void SetOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;
        final TextView title;

        MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps are ignored rather than failing.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the row's layout parameters are applied.
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pokemon_row, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Pokemon pokemon = pokemonList.get(position);
        // Both fields are set on every bind, so a recycled row never keeps the previous entry's
        // name or image.
        holder.title.setText(pokemon.title);
        holder.image.setImageBitmap(pokemon.image);
    }

    @Override
    public int getItemCount() {
        return pokemonList.size();
    }
}
