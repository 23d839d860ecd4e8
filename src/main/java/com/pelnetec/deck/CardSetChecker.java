/*
 * Decides whether a list of cards forms a valid meld and which kind, trying orderings of the list
 * in place. findBestMeld clears the static bestScore and calls search, which permutes the list by
 * swapping and classifies each full ordering. classify tries the pure-run, wildcard-run and
 * one-rank-set tests in that order and returns 1, 2, 3 or 0. Each test walks the list from index
 * 0, comparing every card with the one before it. A card counts as a wildcard when its value
 * equals jokerRef's value and its checked flag is set, or when its value is "z".
 */
package com.pelnetec.deck;

import java.util.Collections;
import java.util.List;

public class CardSetChecker {

    /**
     * Carries the latest non-zero result between recursive calls of search. findBestMeld resets it
     * before each search, and being static it is shared by every caller.
     */
    static int bestScore = 0;

    /**
     * Ace gives 1, jack 11, queen 12, king 13 and "z" 0; any other value is parsed as a decimal
     * number, so a value that is none of these throws NumberFormatException.
     */
    public static int rankValue(Item item)
    {
        int result = 0;

        if(item.value.equals("a"))
            result = 1;
        else if (item.value.equals("j"))
            result = 11;
        else if (item.value.equals("q"))
            result = 12;
        else if (item.value.equals("k"))
            result = 13;
        else if (item.value.equals("z"))
            result = 0;
        else
            result = Integer.parseInt(item.value);

        return result;
    }

    /**
     * Gives each suit letter its own bit so isRankSet can record the suits it has seen in one int
     * mask; any other letter gives 0.
     */
    private static int suitBit(String sub)
    {
        int result = 0;

        if(sub.equals("h"))
            result = 0x00000001;
        else if(sub.equals("c"))
            result = 0x00000004;
        else if(sub.equals("d"))
            result = 0x00000008;
        else if(sub.equals("s"))
            result = 0x00000002;

        return result;
    }

    /**
     * Searches orderings of the cards from position i to count-1, and classify then judges the
     * first count cards of each ordering.
     */
    public static int findBestMeld(List<Item> cardList, int i, int count, Item jokerRef)
    {
        bestScore = 0;
        return search(cardList, i, count, jokerRef);
    }

    /**
     * True when each card has the same suit as the one before and is exactly one rank higher, e.g.
     * 9, 10, j of hearts give ranks 9, 10, 11. A king may be followed by an ace only as the final
     * card, so q, k, a passes but k, a, 2 fails at the ace. With q of zero the loop does not run
     * and the result is true.
     */
    private static boolean isPureRun(List<Item> melds, int p, int q)
    {
        int next_val = -1;
        int i = 0;
        boolean result = true;
        Item current_item = null;

        while(i < q && result)
        {
            Item item = melds.get(i);
            if(current_item == null)
                next_val = rankValue(item) + 1;
            else
            {
                if(current_item.subtitle.equals(item.subtitle) && next_val == rankValue(item) ||
                        (current_item.subtitle.equals(item.subtitle) && rankValue(current_item) == 13  && rankValue(item) == 1 && i+1 == q))
                {
                    next_val++;
                    result = true;
                }
                else
                    result = false;
            }

            current_item = item;
            i++;
        }

        return result;
    }

    // tries every ordering of the cards until a run with jokers (2) is found
    public static int search(List<Item> cards, int k, int n, Item jokerRef)
    {
        // At the last position the ordering is complete and is classified as a whole. An invalid
        // ordering returns the previous non-zero bestScore, so it does not erase an earlier find.
        if (k >= n - 1)
        {
           int check =  classify(cards, k, n, jokerRef);

           if(check==0 && bestScore!=0)
           {
               check = bestScore;
           }

           return check;
        }
        else
        {
            // Position k takes each card from k to n-1 in turn, the rest is permuted recursively,
            // and the second swap restores the order before the next choice, so three cards give 6
            // orderings. Each result overwrites bestScore, so the value kept is the latest
            // non-zero one, and the loop stops early once it is 2.
            for (int i = k; i < n && bestScore!=2; i++)
            {
                Collections.swap(cards, k, i);
                bestScore = search(cards, k+1, n, jokerRef);
                Collections.swap(cards, k, i);
            }
        }

        return bestScore;
    }

    // 1 = pure run, 2 = run with jokers, 3 = set of one rank, 0 = invalid
    public static int classify(List<Item> cards, int p, int q, Item jokerRef)
    {
        int result = 0;

        // The order sets priority: a pure run also passes the wildcard-run test, so it is tried
        // first to get 1 rather than 2.
        if(isPureRun(cards, p, q))
        {
           result = 1;
        }
        else if(isJokerRun(cards, p, q, jokerRef))
        {
            result = 2;
        }
        else if(isRankSet(cards, p, q, jokerRef))
        {
            result = 3;
        }

        return result;
    }

    /**
     * Like isPureRun, but wildcards fill gaps. Leading wildcards set nothing, the first real card
     * sets the expected rank and suit, and each later wildcard moves the expected rank up by one.
     * For 5h, wildcard, 7h: 5h expects 6, the wildcard makes it 7, and 7h matches. An ace is
     * accepted after an expected rank of 14 only as the last card.
     */
    private static boolean isJokerRun(List<Item> melds, int p, int q, Item jokerRef) {
        int next_val = -1;
        int i = 0;
        boolean result = true;
        Item current_item = null;
        String sub = null;

        while(i < q && result)
        {
            Item item = melds.get(i);
            if(current_item == null)
            {
                if((jokerRef.value.equals(item.value) && item.checked) || item.value.equals("z"))
                {

                }
                else
                {
                    next_val = rankValue(item) + 1;
                    sub = item.subtitle;
                }
            }
            else
            {
                // A card passes if it is a wildcard, if it matches the expected rank and suit, or
                // if only wildcards came before it (next_val still -1). Since && binds tighter
                // than ||, the middle group needs both the previous-card test and the rank test.
                if((jokerRef.value.equals(item.value) && item.checked) || item.value.equals("z") ||
                        ((jokerRef.value.equals(current_item.value) && current_item.checked) || current_item.value.equals("z") || current_item.subtitle.equals(item.subtitle)) &&
                        ((next_val == -1 || next_val == rankValue(item) && sub.equals(item.subtitle))) ||
                        ((sub.equals(item.subtitle) && next_val == rankValue(item)) ||
                                (next_val == 14  && rankValue(item) == 1 && i+1 == q && sub.equals(item.subtitle))))
                {
                    if((jokerRef.value.equals(item.value) && item.checked) || item.value.equals("z"))
                    {
                        // While only wildcards have been seen, next_val stays -1, so the first
                        // real card may have any rank.
                        if(next_val != -1)
                            next_val++;
                    }
                    else
                    {
                        next_val = rankValue(item) + 1;
                        sub = item.subtitle;
                    }
                    result = true;
                }
                else
                    result = false;
            }

            current_item = item;
            i++;
        }

        return result;
    }

    /**
     * True when every real card has the same value and no suit repeats, with wildcards allowed
     * anywhere. For 7h, 7s, 7h the mask becomes 1, then 3, and the second 7h is rejected because
     * bit 1 is already set.
     */
    private static boolean isRankSet(List<Item> melds, int p, int q, Item jokerRef) {
        String next_val = null;
        int i = 0;
        boolean result = true;
        Item current_item = null;
        int suit_bit_value = 0x00000000;

        while(i < q && result)
        {
            Item item = melds.get(i);
            if(current_item == null)
            {
                if((jokerRef.value.equals(item.value) && item.checked) || item.value.equals("z"))
                {

                }
                else
                {
                    suit_bit_value |= suitBit(item.subtitle);
                    next_val = item.value;
                }
            }
            else
            {

                // next_val holds the value of the last real card, or null while only wildcards
                // have been seen. The third and fourth clauses let the first real card after
                // leading wildcards set the value.
                if((jokerRef.value.equals(item.value) && item.checked) || item.value.equals("z") ||
                        (current_item.value.equals(item.value) && (suitBit(item.subtitle)&suit_bit_value)==0) ||
                        (jokerRef.value.equals(current_item.value) && current_item.checked && next_val == null) ||
                        (next_val == null && current_item.value.equals("z")) ||
                        ((suitBit(item.subtitle)&suit_bit_value)==0 && next_val != null && next_val.equals(item.value)))
                {
                    // Wildcards leave the mask unchanged, so they never block a suit. A real card
                    // sets the value, also after leading wildcards.
                    if((!jokerRef.value.equals(item.value) || !item.checked) && !item.value.equals("z"))
                    {
                        suit_bit_value |= suitBit(item.subtitle);
                        next_val = item.value;
                    }

                    result = true;
                }
                else
                    result = false;
            }

            current_item = item;
            i++;
        }

        return result;
    }
}
