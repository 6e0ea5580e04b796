#!/bin/sh
# Builds vosk-toy/graph/HCLG.fst from HCLG.txt (needs Debian libfst-tools: fstcompile).
# HCLG.txt is an OpenFst text FST: "src dst ilabel olabel" arcs, then one final state per line.
# ilabels are transition-ids of vosk-toy/am/final.mdl: 1 = silence self-loop, 2 = silence exit,
# 3 = tone self-loop, 4 = tone exit (phone 1 = silence -> pdf 0, phone 2 = tone -> pdf 1);
# each phone is written exit first, then self-loops (Kaldi's reordered form). olabels are ids of
# graph/words.txt. State 0 starts; state s in 1..8 is the silence before word s, state s in 9..16
# the tone of word s-8 (all but 0 are final); a tone followed by silence moves on to the next
# word, after "please" back to "hello". So the n-th tone burst of an utterance says word ((n-1) mod 8) + 1.
set -e
cd "$(dirname "$0")"
fstcompile HCLG.txt ../vosk-toy/graph/HCLG.fst
